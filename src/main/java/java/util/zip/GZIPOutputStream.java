package java.util.zip;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a single gzip member: a fixed 10-byte header, raw deflate data, and a trailer with the
 * CRC-32 and size.
 */
public class GZIPOutputStream extends DeflaterOutputStream
{
    /**
     * Count of uncompressed bytes written. The trailer stores it modulo 2^32.
     */
    private long isize;
    protected CRC32 crc = new CRC32();

    /**
     * Creates a new output stream with the specified buffer size.
     *
     * @param os the output stream
     * @param size the output buffer size
     *
     * @exception IOException if an I/O error has occurred
     * @exception IllegalArgumentException if <code>size</code> is <= 0
     */
    public GZIPOutputStream(OutputStream os, int size)throws IOException
    {
        // Raw deflate (nowrap) because the gzip header and trailer are written by this class.
        // super writes nothing, so the header is the first output.
        super(os, new Deflater(Deflater.BEST_COMPRESSION, true),size);

        /*
        * Writes the following Gzip header.
        * +---+---+---+---+---+---+---+---+---+---+
        * |ID1|ID2|CM |FLG|     MTIME     |XFL|OS |
        * +---+---+---+---+---+---+---+---+---+---+
        *
        * with ID1 is 1F, ID2 is 8b, CM is 8 (using the Deflate method),
        * OS is the value considered system-dependent (and has the value 0
        * on this system).
        *
        * XFL is a flag indicating the speed/compression trade off;
        * it is set to 0.
        *
        * FLG is 0 too, as the additional fix chunk of the header is not used.
        * No filename, modification time or the like comes with the input steam.
        */

        os.write(0x1f);
        // The header bytes go straight to os and bypass the deflater, so they stay uncompressed.
        os.write(0x8b);
        os.write(0x08);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
        os.write(0x00);
    }

    /**
     * Creates a new output stream with a default buffer size.
     *
     * @param os the output stream.
     *
     *
     * @exception IOException if an I/O error has occurred
     */
    public GZIPOutputStream(OutputStream os) throws IOException
    {
        this(os,512);
    }

    /**
     * Writes an array of bytes to the compressed output stream. This method
     * will block until the bytes are compressed and written.
     *
     * @param buf the data to be written
     * @param off the start offset of the data
     * @param len the length of the data
     *
     * @exception IndexOutOfBoundsException if <code>off</code> and
     * <code>len</code> haven't valid values
     * @exception IOException if an I/O error has occurred
     */
    public synchronized void write(byte[] buf,int off,int len)
    throws IOException
    {
        // DeflaterOutputStream.write(int) calls write(oneByte,0,1), which resolves to this
        // override, so single bytes are counted too.
        super.write(buf,off,len);
        // Updated only after super.write returns. If it throws, neither crc nor isize advances.
        crc.update(buf,off,len);
        isize+= len;
    }

    /**
     * Finishes writing the compressed output data without closing the
     * underlying stream.
     *
     * @exception IOException if an I/O error has occurred
     */
    public void finish()  throws IOException
    {
        // A second call returns here, so close() after finish() writes the trailer only once.
        if(def.finished())
        {
            return;
        }

        /*
        * Writes the following trailer at the end of the GZIP file.
        * ----------------
        * |  CRC of the  |
        * | uncompressed |
        * |     file     |
        * |   (4 bytes)  |
        * ----------------
        * | Uncompressed |
        * |   file size  |
        * |  modulo 2^32 |
        * | (4 bytes)    |
        * ----------------
        *
        * Uncompressed file size + CRC value are needed to check the
        * GZip stream for errors.
        */

        super.finish();
        // The CRC comes first, then the size, each low byte first. An isize of 0x100000005 is
        // written as 05 00 00 00.
        out.write((int)crc.getValue() & 0xFF);
        out.write((int) (crc.getValue() >> 8) & 0xFF);
        out.write((int) (crc.getValue() >> 16) & 0xFF);
        out.write((int) (crc.getValue() >> 24) & 0xFF);
        out.write((int) isize & 0xFF);
        out.write((int) (isize >> 8) & 0xFF);
        out.write((int) (isize >> 16) & 0xFF);
        out.write((int) (isize >> 24) & 0xFF);
        // Flushed but not closed, so the underlying stream stays usable.
        out.flush();
    }
}
