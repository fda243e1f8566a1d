package java.util.zip;

import COM.velvivia.pvm.GC;

/**
 * Compressor backed by a native stream. Input is held by reference in inBuf/inOff/inLen and not
 * copied, so the caller's array must stay unchanged until it has been consumed.
 */
public class Deflater
{
    public final static int DEFLATED = 8;

    public final static int NO_COMPRESSION = 0;

    public final static int BEST_SPEED = 1;
    public final static int BEST_COMPRESSION = 9;
    public final static int DEFAULT_COMPRESSION = -1;

    public final static int FILTERED = 1;
    public final static int HUFFMAN_ONLY = 2;
    public final static int DEFAULT_STRATEGY = 0;

    private Object pZ_Stream; /* pointer zstream on native layer, don't change name , use in Native code*/

    private byte[] inBuf = new byte[0];
    private int inOff = 0;
    private int inLen = 0;

    /**
     * finish() switches this from NO_FLUSH to FINISH_FLUSH. The values are zlib's Z_NO_FLUSH and
     * Z_FINISH.
     */
    private int flush;
    private ZipMemoryManager zmm = new ZipMemoryManager();
    /**
     * Set when setStrategy reports a change. The next deflate call then returns 0 once and clears
     * it.
     */
    private boolean setDifferentStrategy;

    private static final int NO_FLUSH = 0;
    private static final int FINISH_FLUSH = 4;

    /**
     * Compression level and strategy setting
     *
     * Meaning of parameters level/nowrap:
     *
     * -1  defaults          0  no compression
     *                       1  best speed
     *                       9  best compression
     *
     * nowrap=true    use undocumented raw deflate format
     *        false   use zlib deflate format
     *
     * @param level compression level to use
     * @param nowrap flag for wrap to zlib deflate format. If true not wrap.
     */
    public Deflater(int level, boolean nowrap) {
        // If native setup runs out of memory, end() releases what was already allocated before the
        // error propagates.
        try {
            flush = NO_FLUSH;
            initialize(nowrap,  zmm);
            setDeflateLevel(level);
            // The result is discarded, so setDifferentStrategy stays false and the first deflate
            // call is not skipped.
            setDeflateStrategy(DEFAULT_STRATEGY);
        }  catch (OutOfMemoryError e) {
            end();//release allocated memory for native execution
            throw e;
        }
    }

    /**
     * With normal deflate format (write zlib header)
     * @param level
     */
    public Deflater(int level)
    {
        this(level,false);
    }

    /**
     * With default level (DEFAULT_COMPRESSION) with normal deflate format (write zlib header)
     */
    public Deflater()
    {
        this(DEFAULT_COMPRESSION,false);
    }

    /**
     * Set input to deflate (compress)
     *
     * @param b input buffer
     * @param off the index  to start reading data
     * @param len the number of bytes to deflate
     */
    public synchronized void setInput (byte[] b, int off, int len)
    {
        // The exception carries the offending value. off 5 and len 10 on a 12-byte array report
        // 15.
        if (off + len> b.length)
        {
            throw new ArrayIndexOutOfBoundsException(off + len);
        }

        if (off < 0)
        {
            throw new ArrayIndexOutOfBoundsException(off);
        }

        if (len < 0)
        {
            throw new ArrayIndexOutOfBoundsException(len);
        }

        inBuf = b;
        inOff = off;
        inLen = len;
    }

    /**
     * Set input to deflate (compress)
     *
     * @param b input buffer
     */
    public void setInput (byte[] b)
    {
        // Uses the whole array, with no bounds to check. A null array throws NullPointerException
        // at b.length.
        inBuf = b;
        inOff = 0;
        inLen = b.length;
    }

    /**
     * Set dictionary for compression
     *
     * @param b dictionary buffer
     * @param off the index  to start reading data
     * @param len the minimum number of bytes to set dictionary
     */
    public synchronized void setDictionary(byte[] b, int off, int len)
    {
        if (off + len> b.length)
        {
            throw new ArrayIndexOutOfBoundsException(off + len);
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
     * Set dictionary for compression
     *
     * @param b dictionary buffer
     */
    public void setDictionary(byte[] b)
    {
        setDictionary(b,0,b.length);
    }

    /**
     * @param strategy
     */
    public synchronized void setStrategy(int strategy)
    {
        // The result is stored so that the next deflate call returns 0 without compressing.
        setDifferentStrategy = setDeflateStrategy(strategy);
    }

    /**
     * @param level Compression level Best_SPEED (1) to Best_COMPRESSION (9)
     */
    public synchronized void setLevel(int level)
    {
        setDeflateLevel(level);
    }

    /**
     * @return  true if deflate need more input data
     */
    public boolean needsInput()
    {
        // Looks only at the Java-side inLen. It is true for a new Deflater and after setInput with
        // len 0.
        if (inLen== 0)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Stop Deflation and write the trailer
     */
    public synchronized void finish()
    {
        // Only the flush mode changes here. The trailer comes out of later deflate calls.
        flush = FINISH_FLUSH;
    }

    /**
     * @param b buffer for compressed output (deflate format content)
     * @param off the index  to start writing data
     * @param len the maximum number of bytes of compressed data
     * @return number of bytes  for which output available in b as deflate format
     */
    public synchronized int deflate(byte[] b, int off, int len)
    {
        if(off + len> b.length)
        {
            throw new ArrayIndexOutOfBoundsException(off + len);
        }

        if (off < 0)
        {
            throw new ArrayIndexOutOfBoundsException(off);
        }

        if (len < 0)
        {
            throw new ArrayIndexOutOfBoundsException(len);
        }

        //return 0 in case of setting a diffrent strategy (next call onward deflate() will proceed)
        if(setDifferentStrategy)
        {
            setDifferentStrategy= false;
            // The output array is not written on this call.
            return 0;
        }

        try {
            // Both the pending input and the output array are pinned for the native call and
            // unpinned in finally, also on error.
            GC.pinObject(inBuf);
            GC.pinObject(b);
            return deflateIntoOutBuf(b,off,len);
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
     * @param b buffer for compressed output (deflate format content)
     * @return number of bytes for which output available
     */
    public int deflate(byte[] b)
    {
        return deflate(b, 0, b.length);
    }

    public synchronized native int getAdler();

    /**
     * Truncates the long count. After 2^31 bytes this returns -2147483648, so use getBytesRead for
     * large streams.
     */
    public int getTotalIn()
    {
        return (int)getBytesRead();
    }

    /**
     * Truncates the long count like getTotalIn. Use getBytesWritten for large streams.
     */
    public int getTotalOut()
    {
        return (int)getBytesWritten();
    }

    public synchronized native long getBytesRead();

    public synchronized native long getBytesWritten();

    public synchronized native void reset();

    public synchronized native void end();

    public synchronized native boolean finished();

    /**
     * Called from Garbage Collector
     */
    protected void finalize()
    {
        // Runs end() when the object is collected, so the native stream is released even if the
        // owner never called end().
        end();
    }

    /**
     * Set dictionary for compression
     *
     * @param b dictionary buffer
     * @param off the index  to start reading data
     * @param len the minimum number of bytes to set dictionary
     */
    private synchronized native void setDictionaryWithStaticByteArray(byte[] b, int off, int len);

    /**
     * Deflate compress and write in outBuf
     *
     * @param BorB  output buffer
     * @param off the index  to start writing data
     * @param len the maximum number of bytes of compressed data
     */
    private synchronized native int deflateIntoOutBuf(byte[] BorB, int off, int len);

    /**
     * Initialize Deflater with given format
     *
     * @param nowrap If true use undocumented raw deflate format
     *               If false use zlib deflate format
     *
     * @param zr Memory manager
     */
    private synchronized native void initialize(boolean nowrap, ZipMemoryManager zr);

    /**
     * Sets the compression level
     * @param level Compression level Best_SPEED (1) to Best_COMPRESSION (9)
     */
    private synchronized native void setDeflateLevel (int level);

    /**
     * Sets the compression strategy
     * @param strategy it must one of the value
     * Deflater.FILTERED
     * Deflater.HUFFMAN_ONLY
     * Deflater.DEFAULT_STRATEGY
     */
    private synchronized native boolean setDeflateStrategy(int strategy);
}
