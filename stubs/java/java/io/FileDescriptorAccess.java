/*
 * Stand-in (not part of the class library): on HotSpot the JDK's own NIO and
 * process code reach a FileDescriptor through the hook that the JDK's
 * FileDescriptor installs in SharedSecrets. The library's FileDescriptor has
 * none; the stand-in's natives (stubs/native/io.c) install this one when it
 * is prepared. It reads and sets the library's descriptor number and its
 * append mode; the library's streams close their descriptors themselves, so
 * there is no cleaner to register.
 */
package java.io;

import jdk.internal.access.JavaIOFileDescriptorAccess;
import jdk.internal.ref.PhantomCleanable;

final class FileDescriptorAccess implements JavaIOFileDescriptorAccess {
    public void set(FileDescriptor fdo, int fd) {
        fdo.fd = fd;
        fdo.closed = fd == -1;
    }

    public int get(FileDescriptor fdo) {
        return fdo.fd;
    }

    public void setAppend(FileDescriptor fdo, boolean append) {
        fdo.mode = append ? 6 : fdo.mode & ~4;
    }

    public boolean getAppend(FileDescriptor fdo) {
        return (fdo.mode & 4) != 0;
    }

    public void close(FileDescriptor fdo) throws IOException {
        fdo.close();
    }

    /**
     * Registers nothing, unlike the JDK's FileDescriptor, which attaches a cleaner that closes the
     * descriptor once it is unreachable.
     */
    public void registerCleanup(FileDescriptor fdo) {
    }

    public void registerCleanup(FileDescriptor fdo, PhantomCleanable<FileDescriptor> cleanable) {
    }

    public void unregisterCleanup(FileDescriptor fdo) {
    }

    public void setHandle(FileDescriptor fdo, long handle) {
    }

    public long getHandle(FileDescriptor fdo) {
        return -1;
    }
}
