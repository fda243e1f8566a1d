/*
 * Loads class bytes from a list of codebase URLs for the codebase loaders that RMIClassLoader
 * creates. findClass, reached after the parent loader fails, turns a dotted name into a .class
 * resource path and tries each URL in order, first as a directory-style base and then as a jar.
 * The class is defined from the first bytes that are read in full.
 */
package java.rmi.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class RMIClassLoaderImpl extends ClassLoader {

    public RMIClassLoaderImpl(URL codebase[]) {
        urls = codebase;
    }

    public RMIClassLoaderImpl(URL codebase[], ClassLoader parent) {
        super(parent);
        urls = codebase;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        // Array names start with '[', so they are resolved through Class.forName on this loader
        // rather than read as bytes.
        if (name.charAt(0) == '[')
            return Class.forName(name, false, this);
        byte buf[] = findClassBytes(name);
        if (buf == null)
            throw new ClassNotFoundException(name);
        else
            return defineClass(name, buf, 0, buf.length);
    }

    private byte[] findClassBytes(String name) {
        if (urls == null || urls.length == 0)
            return null;
        // A name such as a.b.C becomes a/b/C.class, resolved relative to each codebase URL.
        StringBuffer sb = new StringBuffer(name.replace('.', '/'));
        String resName = sb.append(".class").toString();
        for (int i = 0; i < urls.length; i++) {
            byte b[];
            // The read chunk starts at 1024 bytes and is resized to the reported content length
            // when that is positive; it only sets the chunk size, since all the data is collected
            // in byteout.
            int filesize = 1024;
            InputStream is;
            try {
                URL url = new URL(urls[i], resName);
                URLConnection urlConn = url.openConnection();
                int len = urlConn.getContentLength();
                if (len > 0)
                    filesize = len;
                is = urlConn.getInputStream();
            } catch (Exception e1) {
                // Fall back to treating the codebase entry as a jar file.
                try {
                    // The entry is wrapped as jar:, the URL, then !/ so the resource path is
                    // looked up inside the archive; if that also fails, this URL is skipped.
                    URL parenturl = new URL((new StringBuilder()).append("jar:").append(urls[i]).append("!/")
                            .toString());
                    URL url = new URL(parenturl, resName);
                    URLConnection urlConn = url.openConnection();
                    int len = urlConn.getContentLength();
                    if (len > 0)
                        filesize = len;
                    is = urlConn.getInputStream();
                } catch (Exception _ex) {
                    continue;
                }
            }
            // A read error moves on to the next URL instead of failing the whole lookup.
            try {
                byte buf[] = new byte[filesize];
                ByteArrayOutputStream byteout = new ByteArrayOutputStream();
                for (int l = -1; (l = is.read(buf)) != -1;)
                    byteout.write(buf, 0, l);

                is.close();
                b = byteout.toByteArray();
                byteout.close();
                return b;
            } catch (Exception _ex) {
            }
        }

        // Null, which is also returned for a missing or empty URL list, makes findClass throw
        // ClassNotFoundException.
        return null;
    }

    /**
     * RMIClassLoader reads this field to build class annotations; it holds the array exactly as
     * the constructor received it.
     */
    URL urls[];
}
