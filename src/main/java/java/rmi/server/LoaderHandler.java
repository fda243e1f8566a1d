/*
 * Declares what a loader handler provides: loading a class by name, optionally against a codebase
 * URL, and returning a security context for a class loader.
 */
package java.rmi.server;

import java.net.MalformedURLException;
import java.net.URL;

public interface LoaderHandler {

    Class loadClass(String path) throws MalformedURLException, ClassNotFoundException;

    Class loadClass(URL codebase, String name) throws MalformedURLException, ClassNotFoundException;

    Object getSecurityContext(ClassLoader classloader);

    public static final String packagePrefix = "COM.velvivia.rmi.server";
}
