/*
 * Stand-in (not part of the class library): on HotSpot the JDK's own
 * serializable classes (ArrayList, HashMap, ...) ask, in their readObject,
 * for the hook that the JDK's ObjectInputStream installs in SharedSecrets.
 * The library's ObjectInputStream has no such hook; the stand-in's natives
 * (stubs/native/io.c) install this one when it is prepared. The library's
 * stream has no input filter, so an array length passes as is.
 */
package standin.io;

import java.io.ObjectInputStream;

import jdk.internal.access.JavaObjectInputStreamAccess;

public final class ObjectInputStreamAccess implements JavaObjectInputStreamAccess {
    public void checkArray(ObjectInputStream ois, Class<?> arrayType, int arrayLength) {
    }
}
