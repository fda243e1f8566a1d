package java.util.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a gzip member. The header is parsed here, the body is inflated as raw deflate, and the
 * CRC-32 and size in the trailer are checked.
 */
public class GZIPInputStream extends InflaterInputStream
{
    /**
     * The magic number has the value 0x1f8b where lower byte comes first.
     */
    public final static int GZIP_MAGIC = 0x8b1f;
    /* flags used in header flags */
    private static int FEXTRA = 4;
    private static int FNAME = 8;
    private static int FCOMMENT = 16;
    private static int FHCRC = 2;
    /**
     * Bits 5 to 7 of FLG are reserved. If any is set, the header is rejected.
     */
    private static int RESERVED = 0xe0;
    /**
     * Set when the trailer is reached, before it is checked.
     */
    protected boolean eos;
    protected CRC32 crc=new CRC32();

    /**
     * Creates a new input stream with the specified buffer size.
     *
     * @param in the input stream
     * @param size the input buffer size
     *
     *
     * @exception IOException if the GZIP header is invalid, the
     *                      compression method used is unsupported or
     *                      an I/O error has occurred
     */
    public GZIPInputStream(InputStream in,int size) throws IOException
    {
        // Raw inflate (nowrap) because the gzip framing is handled here. The header is read in the
        // constructor, so non-gzip input fails at construction.
        super(in, new Inflater(true),size);
        readHeader();
    }

    /**
     * Creates a new input stream with a default buffer size.
     *
     * @param in the input stream
     *
     *
     * @exception IOException if the GZIP header is invalid, the
     *                      compression method used is unsupported or
     *                      an I/O error has occurred
     */
    public GZIPInputStream(InputStream in) throws IOException
    {
        this(in,512);
    }

    /**
     * Reads uncompressed data into an array of bytes.
     * @param buf the buffer into which the data is read
     * @param off the start offset of the data
     * @param len the maximum number of bytes to read
     * @return the actual number of bytes read, or -1 if the end of the
     * compressed input stream is reached
     *
     *
     * @exception ArrayIndexOutOfBoundsException if <code>len</code> is greater
     * than <code>buf.length - off</code>
     * @exception ZipException if the compressed data is invalid
     * @exception IOException if the stream is closed, the trailer is corrupt
     *                      or an I/O error has occurred
     */
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int i;

        // close() sets crc to null, so a null crc marks the stream as closed.
        if (crc == null)
            throw new IOException ("Stream closed");

        if (eos)
            return -1;

        try
        {
            // fill() reads more input, so only once the inflater has used what it was given.
            if (inf.needsInput())
                fill();

            if (!inf.finished())
            {
                i = inf.inflate(buf, off, len);

                /*
                * A negative result adds no bytes to the crc.
                */
                crc.update(buf, off, (i > 0) ? i : 0);
                return i;
            }
            else
            {
                // The body is complete. The trailer is verified and then -1 is returned.
                readTrailer();
            }
        }
        catch(DataFormatException e)
        {
            // Converted so that callers only have to handle IOException.
            throw new ZipException(e.getMessage());
        }
        return -1;
    }

    /**
     * Closes this input stream and releases any system resources associated
     * with the stream.
     * @exception IOException if an I/O error has occurred
     */
    public void close() throws IOException
    {
        crc = null;
        super.close();
    }

    /* Reads GZip header from input stream. */
    private void readHeader() throws IOException
    {
        int KNOWN_COMPRESSION= 8;
        int headerFlags;
        // The low byte is read first. On an empty stream both reads return -1, magic becomes -1,
        // and the check fails.
        int magic= in.read() | (in.read() << 8);

        if (magic!= GZIP_MAGIC)
        {
            throw new IOException("Not in GZIP format");
        }

        int compressionMethod= in.read();

        if(compressionMethod!=KNOWN_COMPRESSION && compressionMethod!=0)
        {
            throw new IOException ("Unsupported compression method");
        }

        headerFlags= in.read();

        // An unknown flag bit means fields this reader cannot skip.
        if ((headerFlags & RESERVED)!=0)
        {
           	throw new IOException ();
        }

        //skip the next six  bytes of the header
        in.read();
        in.read();
        in.read();
        in.read();
        in.read();
        in.read();

        //skip the extra field if exists
        if ((headerFlags & FEXTRA) != 0)
        {
            // XLEN is little-endian. The bytes 0x10 0x00 give 16.
            int len = in.read() | (in.read() << 8);
            in.skip(len);
        }

        //skip the file name if exists
        if ((headerFlags & FNAME) != 0)
        {
            while (in.read() > 0);
        }

        //skip the file comment if exists
        if ((headerFlags & FCOMMENT) != 0)
        {
            while (in.read() > 0);
        }

        //skip the CRC if exists
        if ((headerFlags & FHCRC) != 0)
        {
            // Two bytes of header CRC16. They are read but not compared.
            in.read();

            in.read();
        }
    }

    /* Reads GZip trailer from input stream. */
    private void readTrailer() throws IOException
    {
        // Set even if the trailer then turns out to be corrupt.
        eos= true;

        /*
        * Uses the number of bytes remaining in the inflater to figure out
        * where the trailer is. This is important to ensure that the position
        * of the input stream is correct for chaining after the GZIP stream.
        */
        int bytesRemaining= len - inf.getRemaining();

        // bytesRemaining is the index in buf of the first byte the inflater did not use. With len
        // 512 and 20 bytes left, the CRC starts at buf[492] and the size at buf[496].
        long remCrc = readLittleEndianUnsignedInt(bytesRemaining);
        long remUncompressed= readLittleEndianUnsignedInt(bytesRemaining + 4);

        // Both the CRC of the inflated bytes and the uncompressed byte count must match the
        // trailer.
        if(remCrc!=crc.getValue() || remUncompressed!= (inf.getTotalOut() & 0xffffffffL))
        {
            throw new IOException("Corrupt GZIP trailer");
        }
    }

    /**
     * @param index offset in internal input buffer
     */
    private long readLittleEndianUnsignedInt(int index) throws IOException
    {
        // Reads four bytes, low byte first. They come from buf while index is inside the len bytes
        // last read into it and from the stream after that. The bytes 78 56 34 12 give 0x12345678.
        int i = 0;
        int result= 0;

        while (i<=24)
        {
            int intValue;

            if(index < len)
            {
                intValue = (buf[index++]&0xFF);
            }
            else
            {
                intValue = in.read();
                if(intValue < 0)
                {
                    // The trailer is cut short, so this is treated as a truncated stream.
                    throw new EOFException();
                }
            }

            result |= intValue << i;

            i+=8;
        }

        // The mask makes the int unsigned. All four bytes 0xFF give 4294967295, not -1.
        return (long) result & 0xffffffffL;
    }

}
