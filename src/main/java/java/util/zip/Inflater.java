package java.util.zip;

import COM.velvivia.pvm.GC;

/**
 * Decompressor backed by a native stream. Input is held by reference in inBuf/inOff/inLen and not
 * copied.
 */
public class Inflater
{
    private Object pZ_Stream; /* pointer zstream on native layer, don't change name , use in Native code*/
    private byte[] inBuf;
    int inOff= 0;
    int inLen= 0;
    /**
     * None of the Java methods in this class assigns these. finished() and needsDictionary() only
     * read them.
     */
    private boolean finished;
    private boolean needsDictionary;
    private ZipMemoryManager zmm;
    /**
     * Expected uncompressed size used by available(). A value of 0 or less means unknown.
     */
    long size;

    /**
     * Create a new inflater.
     *
     * @param nowrap True if no ZLIB header and checksum
     *               False if ZLIB header and checksum
     */
    public Inflater(boolean nowrap)
    {
        // Starts as an empty array, not null, so inflate before any setInput still has an input
        // array to pass.
        inBuf = new byte[0];
        zmm= new ZipMemoryManager();
        try {
            initialize(nowrap, zmm);
        }  catch (OutOfMemoryError e) {
            // If native setup runs out of memory, end() releases what was already allocated before
            // the error propagates.
            end();//release allocated memory for native execution
            throw e;
        }
    }

    /**
     * Create a new inflater with ZLIB header and checks
     */
    public Inflater()
    {
        this(false);
    }

    /**
     * Raw format, with no zlib header, plus a known uncompressed size for available().
     */
    Inflater(long size)
    {
        this(true);
        this.size = size;
    }

    // Creates an inflater without native initialization
    Inflater(Object o) {}

    /**
     * Set input to inflate
     *
     * @param b input buffer
     * @param off the start offset of the data
     * @param len the number of input bytes to inflate
     */
    public synchronized void setInput(byte[] b,int off,int len)
    {
        // The exception carries the offending value. off 5 and len 10 on a 12-byte array report
        // 15.
        if (off+ len> b.length)
        {
            throw new ArrayIndexOutOfBoundsException(off+ len);
        }

        if (off < 0)
        {
            throw new ArrayIndexOutOfBoundsException(off);
        }

        if (len < 0)
        {
            throw new ArrayIndexOutOfBoundsException(len);
        }

        inLen = len;
        inOff = off;
        inBuf = b;
    }

    /**
     * Set input to inflate
     *
     * @param b input buffer
     */
    public void setInput(byte[] b)
    {
        setInput(b, 0 , b.length);
    }

    /**
     * Set dictionary in case of zlib with normal deflate format
     *
     * @param b dictionary bytes
     * @param off the start offset of the dictionary
     * @param len number of bytes to read
     */
    public synchronized void setDictionary(byte[] b,int off,int len)
    {
        if (off + len> b.length)
        {
            throw new ArrayIndexOutOfBoundsException(off+ len);
        }

        if (off < 0)
        {
            throw new ArrayIndexOutOfBoundsException(off);
        }

        if (len < 0)
        {
            throw new ArrayIndexOutOfBoundsException(len);
        }

        // The array stays pinned only for the native call. On OutOfMemoryError the native stream
        // is ended before the error propagates.
        try {
            GC.pinObject(b);
            setDictionaryWithStaticByteArray(b, off, len);
        }  catch (OutOfMemoryError e) {
            end();//release allocated memory for native execution
            throw e;
        }
        finally
        {
            GC.unpinObject(b);
        }
    }

    /**
     * Set dictionary in case of zlib with normal deflate format
     *
     * @param b dictionary bytes
     */
    public void setDictionary(byte[] b)
    {
        setDictionary(b,0,b.length);
    }

    /**
     * @return the total number of input bytes remaining in the byte buffer
     */
    public synchronized int getRemaining()
    {
        // Returns the Java-side inLen. GZIPInputStream subtracts it from its buffer length to find
        // where the trailer starts.
        return inLen;
    }

    /**
     * @return true if inflater need more input data
     */
    public synchronized boolean needsInput()
    {
        if (inLen== 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * @return true if inflater dictionary require for input
     */
    public synchronized boolean needsDictionary()
    {
        return needsDictionary;
    }

    /**
     * @return true if the end of the compressed data has been reached
     */
    public synchronized boolean finished()
    {
        return finished;
    }

    /**
     * @param b output buffer
     * @param off the start offset of the data
     * @param len maximum number of uncompressed bytes in output
     * @return size of uncompressed data in output
     */
    public synchronized int inflate(byte[] b, int off, int len) throws DataFormatException
    {
        if (off + len> b.length)
        {
            throw new ArrayIndexOutOfBoundsException(off+ len);
        }

        if (off < 0)
        {
            throw new ArrayIndexOutOfBoundsException(off);
        }

        if (len < 0)
        {
            throw new ArrayIndexOutOfBoundsException(len);
        }

        // Both the pending input and the output array are pinned for the native call and unpinned
        // in finally, also on error.
        try {
            GC.pinObject(inBuf);
            GC.pinObject(b);
            return inflateIntoOutBuf(b, off,len);
        }  catch (OutOfMemoryError e) {
            end();//release allocated memory for native execution
            throw e;
        }
        finally
        {
            GC.unpinObject(inBuf);
            GC.unpinObject(b);
        }
    }

    /**
     * @param b output buffer
     * @return size of uncompressed data in output
     */
    public int inflate(byte[] b) throws DataFormatException
    {
        return inflate(b, 0, b.length);
    }

    public synchronized native int getAdler();

    /**
     * Truncates the long count. After 2^31 bytes the value wraps negative.
     */
    public int getTotalIn()
    {
        return (int)getBytesRead();
    }

    public int getTotalOut()
    {
        return (int)getBytesWritten();
    }


    public synchronized native long getBytesRead();

    public synchronized native long getBytesWritten();

    public synchronized native void reset();

    public synchronized native void end();

    /**
     * Called from Garbage Collector
     */
    protected void finalize()
    {
        // Runs end() when the object is collected, so the native stream is released even if the
        // owner never called end().
        end();
    }

    int available()
    {
        // With no known size, returns 1 until finished() and 0 after that.
        if(size <= 0)
        {
            return finished() ? 0 : 1;
        }

        // Bytes still expected. With size 1000 and 600 bytes out, this returns 400.
        return ((int) (size - getTotalOut()));
    }

    void setSize(long size)
    {
        // The stream is reset before the new expected size is recorded.
        reset();
        this.size = size;
    }

    private synchronized native void setDictionaryWithStaticByteArray(byte[] b,int off,int len);

    private synchronized native int inflateIntoOutBuf(byte[] b, int off, int len);

    private synchronized native void initialize(boolean nowrap, ZipMemoryManager zr);
}
