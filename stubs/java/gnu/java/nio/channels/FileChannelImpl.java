/*
 * Stand-in (not part of the class library) for GNU Classpath's file channel,
 * which the VM's library takes from Classpath: the channel that
 * java.io.FileDescriptor hands its native descriptor to on getChannel(). It
 * holds the descriptor number and does the I/O through the stand-in's natives
 * (stubs/native/io.c). Members are the ones the library calls, and the ones
 * FileChannel declares abstract; mapping and locking are not stood in.
 */
package gnu.java.nio.channels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * No method here checks whether the channel has been closed, unlike FileChannel, whose operations
 * throw ClosedChannelException after close.
 */
public final class FileChannelImpl extends FileChannel {
    /** Mode bits, as FileDescriptor passes them: read 1, write 2 (append 6 is opened O_APPEND). */
    private static final int WRITE = 2;

    private final int fd;
    private final int mode;

    public FileChannelImpl(int fd, int mode, Object owner) {
        this.fd = fd;
        this.mode = mode;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        return read0(fd, buf, off, len);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = write0(fd, buf, off, len);
            off += n;
            len -= n;
        }
    }

    public int available() throws IOException {
        return available0(fd);
    }

    /**
     * Reads without checking the mode, unlike FileChannel, which throws
     * NonReadableChannelException on a channel not opened for reading; write(ByteBuffer) does
     * check.
     */
    public int read(ByteBuffer dst) throws IOException {
        byte[] b = new byte[dst.remaining()];
        int n = read(b, 0, b.length);
        if (n > 0)
            dst.put(b, 0, n);
        return n;
    }

    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++) {
            int want = dsts[i].remaining();
            int n = read(dsts[i]);
            if (n < 0)
                return total == 0 ? -1 : total;
            total += n;
            if (n < want)
                break;
        }
        return total;
    }

    public int write(ByteBuffer src) throws IOException {
        if ((mode & WRITE) == 0)
            throw new NonWritableChannelException();
        byte[] b = new byte[src.remaining()];
        src.get(b);
        write(b, 0, b.length);
        return b.length;
    }

    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        long total = 0;
        for (int i = offset; i < offset + length; i++)
            total += write(srcs[i]);
        return total;
    }

    public long position() throws IOException {
        return seek0(fd, 0, 1);
    }

    public FileChannel position(long newPosition) throws IOException {
        seek0(fd, newPosition, 0);
        return this;
    }

    public long size() throws IOException {
        return size0(fd);
    }

    /**
     * A negative size goes on to the native as is, whereas FileChannel.truncate throws
     * IllegalArgumentException for it.
     */
    public FileChannel truncate(long size) throws IOException {
        if ((mode & WRITE) == 0)
            throw new NonWritableChannelException();
        truncate0(fd, size);
        if (position() > size)
            position(size);
        return this;
    }

    public void force(boolean metaData) throws IOException {
        force0(fd);
    }

    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        ByteBuffer b = ByteBuffer.allocate((int) Math.min(count, 8192));
        long done = 0;
        while (done < count) {
            b.clear().limit((int) Math.min(count - done, b.capacity()));
            if (read(b, position + done) <= 0)
                break;
            b.flip();
            done += target.write(b);
            if (b.hasRemaining())
                break;
        }
        return done;
    }

    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
        ByteBuffer b = ByteBuffer.allocate((int) Math.min(count, 8192));
        long done = 0;
        while (done < count) {
            b.clear().limit((int) Math.min(count - done, b.capacity()));
            if (src.read(b) <= 0)
                break;
            b.flip();
            done += write(b, position + done);
        }
        return done;
    }

    public int read(ByteBuffer dst, long position) throws IOException {
        long here = position();
        position(position);
        try {
            return read(dst);
        } finally {
            position(here);
        }
    }

    public int write(ByteBuffer src, long position) throws IOException {
        long here = position();
        position(position);
        try {
            return write(src);
        } finally {
            position(here);
        }
    }

    /**
     * Mapping and the two lock methods below throw UnsupportedOperationException in this stub,
     * unlike GNU Classpath's channel, which maps and locks the file.
     */
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        throw new UnsupportedOperationException("map");
    }

    public FileLock lock(long position, long size, boolean shared) throws IOException {
        throw new UnsupportedOperationException("lock");
    }

    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        throw new UnsupportedOperationException("tryLock");
    }

    protected void implCloseChannel() throws IOException {
        close0(fd);
    }

    private static native int read0(int fd, byte[] buf, int off, int len) throws IOException;
    private static native int write0(int fd, byte[] buf, int off, int len) throws IOException;
    private static native int available0(int fd) throws IOException;
    private static native long seek0(int fd, long offset, int whence) throws IOException;
    private static native long size0(int fd) throws IOException;
    private static native void truncate0(int fd, long size) throws IOException;
    private static native void force0(int fd) throws IOException;
    private static native void close0(int fd) throws IOException;
}
