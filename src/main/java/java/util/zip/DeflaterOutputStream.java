package java.util.zip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Compresses written bytes through def into buf and writes each filled part of buf to out.
 */
public class DeflaterOutputStream extends FilterOutputStream
{
    /**
     * The Deflater used to compress the data.
     * @see Deflater
     */
    protected Deflater def;
    /**
     * The buffer used to store compressed data.
     */
    protected byte[] buf;
    /*
    * Buffer for single byte read and write
    */
    transient byte[] oneByte;

    public DeflaterOutputStream(OutputStream os, Deflater df, int buflen)
    {
        super(os);
        out = os;
        def = df;

        // The check can only come after super(os), because super must be called first. A null
        // stream or deflater fails here.
        if (out == null || def == null)
        {
            throw new NullPointerException();
        }

        if (buflen <= 0)
        {
            throw new IllegalArgumentException("buffer size <= 0");
        }

        buf = new byte[buflen];
        // Scratch array for write(int). It is allocated once and reused.
        oneByte = new byte[1];
    }

    /**
     *Create a new DeflaterOutputStream with the given <code>out</code>
     * OutputStream and Deflater as destination for the comressed data.
     * The default buffer size is used.
     *
     * @param os the OutputStream to write the comressed data to
     * @param df Deflater to use for compression
     */
    public DeflaterOutputStream(OutputStream os, Deflater df)
    {
        this(os, df, 512);
    }

    /**
     * Creates a new DeflaterOutputStream with a default Deflater and
     * default buffer size.
     *
     * @param os the OutputStream to write the comressed data to.
     */
    public DeflaterOutputStream(OutputStream os)
    {
        this(os, new Deflater(), 512);
    }

    /**
     * Writes a single byte to the compressed output stream.
     *
     * @param b the byte to write
     */
    public void write(int b) throws IOException
    {
        // Locking oneByte keeps concurrent single-byte writes from overwriting each other's byte
        // before it is compressed.
        synchronized(oneByte)
        {
            oneByte[0]= (byte)(b & 0xff);
            write (oneByte,0,1);
        }
    }

    /**
     * Writes bytes from an array to the compressed output stream.
     *
     * @param buf the byte array to read from
     * @param off the offset in the buffer to read from
     * @param nbytes the number of the bytes to write
     *
     * @exception IOException if an error occurred.
     * @exception NullPointerException if the buffer is null.
     * @exception IndexOutOfBoundsException if off or nbytes are negative or
     * off+nbytes is larger then the length of the buffer.
     */
    public void write(byte[] buf, int off, int nbytes)
    throws IOException
    {
        // Once finish() has completed the deflater, any further data is rejected.
        if (def.finished())
        {
            throw new IOException("write beyond end of stream");
        }

        if (off + nbytes > buf.length || off < 0 || nbytes < 0)
        {
            throw new IndexOutOfBoundsException();
        }

        // setInput replaces the pending input range. Input left over from the last write is
        // drained first so it is not lost.
        if (!def.needsInput())
        {
            deflate();
        }

        def.setInput(buf, off, nbytes);
        // The deflater only references the caller's array, so it is compressed before this method
        // returns.
        deflate();
    }

    /**
     * Finishes the stream by calling finish() on the deflater
     * and than it writes the contents of the buffer to the underlying
     * OutputStream.
     *
     * @exception IOException if an error occurs.
     */
    public void finish() throws IOException
    {
        // finish() must come before deflate(), so that this last drain writes the end of the
        // compressed data.
        def.finish();
        deflate();
    }

    /**
     * Calls finish() and closes the stream.
     *
     * @exception IOException if an error occurs.
     */
    public void close() throws IOException
    {
        // Finishing first puts the trailer into out before out is closed.
        finish();
        out.close();
    }

    /**
     * Uses the defalter to write deflated bytes to the buffer.
     *
     * @exception IOException if an error occurs.
     */
    protected void deflate() throws IOException
    {
        int len;
        // Drains until deflate returns 0. After setStrategy, one 0 is returned early and also ends
        // this loop.
        while ((len = def.deflate(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
    }
}
