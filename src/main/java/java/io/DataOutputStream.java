package java.io;

/**
 * Writes big-endian values that DataInputStream reads back. written counts the bytes passed to out
 * and stays at Integer.MAX_VALUE once it would overflow.
 */
public class DataOutputStream extends FilterOutputStream implements DataOutput
{ 
    public DataOutputStream(OutputStream out)
	{
	    super(out);
	}

    // Writes the specified byte to the underlying output stream.
    // Also increments the written counter.

    public synchronized void write(int b) throws IOException
	{
	    out.write(b);
	    // A count that wraps drops to zero or below, which is what the test catches.
	    if (++written <= 0) written = Integer.MAX_VALUE; // overflow
	}

    // Writes len bytes from the specified 
    // byte array starting at offset off to 
    // the underlying output stream.

    public synchronized void write(byte b[], int off, int len) throws IOException
	{
	    out.write(b,off,len);
	    // len 0 is skipped because otherwise a count still at 0 would pass the <= 0 test and jump
	    // to MAX_VALUE.
	    if (len != 0 && (written += len) <= 0) written = Integer.MAX_VALUE;
	}

    // Flushes the data output stream. This forces any 
    // buffered output bytes to be written out to the underlying 
    // output stream.

    public void flush() throws IOException
	{ 
	    out.flush();
	}

    // See the general contract 
    // of the writeBoolean method of DataOutput.
    //
    // Writes 
    // to the underlying output stream a single byte with 
    // the value either (byte)1 (if v is true) written out 
    // or (byte)0. 

    public final void writeBoolean(boolean v) throws IOException
	{
	    // This writes to out directly, not through write(int), so the count is kept here.
	    out.write(v ? 1 : 0);
	    if (++written <= 0) written = Integer.MAX_VALUE;
	}

    // See the general contract 
    // of the writeByte method of DataOutput.

    public final void writeByte(int v) throws IOException
	{
	    out.write(v);
	    if (++written <= 0) written = Integer.MAX_VALUE;
	}

    // See the general contract 
    // of the writeShort method of DataOutput.

    public final void writeShort(int v) throws IOException
	{
	    // Only the low 16 bits are written: 0x12345 gives bytes 0x23, 0x45.
	    synchronized (buf)
		{
		    buf[0] = (byte)((v >>> 8) & 0xFF);    
		    buf[1] = (byte)(v & 0xFF);    
		    out.write(buf,0,2);
		    if ((written += 2) <= 0) written = Integer.MAX_VALUE;
		}
	}

    // see writeShort.

    public final void writeChar(int v) throws IOException
	{
	    synchronized (buf)
		{
		    buf[0] = (byte)((v >>> 8) & 0xFF);
		    buf[1] = (byte)(v & 0xFF);
		    out.write(buf,0,2);
		    if ((written += 2) <= 0) written = Integer.MAX_VALUE;
		}
	}

    // See the general contract 
    // of the writeInt method of DataOutput.
    // 
    // endianness => big

    public final void writeInt(int v) throws IOException
	{
	    synchronized (buf)
		{
		    buf[0] = (byte)((v >>> 24) & 0xFF);
		    buf[1] = (byte)((v >>> 16) & 0xFF);
		    buf[2] = (byte)((v >>>  8) & 0xFF);
		    buf[3] = (byte)((v >>>  0) & 0xFF);
		    // 0x01020304 goes out as 01 02 03 04.
		    out.write(buf,0,4);
		    if ((written += 4) <= 0) written = Integer.MAX_VALUE;
		}
	}

    // See the general contract 
    // of the writeLong method of DataOutput. 

    public final void writeLong(long v) throws IOException
	{
	    synchronized (buf)
		{
		    buf[0] = (byte)((v >>>  56) & 0xFF);
		    buf[1] = (byte)((v >>>  48) & 0xFF);
		    buf[2] = (byte)((v >>>  40) & 0xFF);
		    buf[3] = (byte)((v >>>  32) & 0xFF);
		    buf[4] = (byte)((v >>>  24) & 0xFF);
		    buf[5] = (byte)((v >>>  16) & 0xFF);
		    buf[6] = (byte)((v >>>  8) & 0xFF);
		    buf[7] = (byte)((v >>>  0) & 0xFF); 
		    out.write(buf,0,8);
		    if ((written += 8) <= 0) written = Integer.MAX_VALUE;
		}
	}

    // See the general contract 
    // of the writeFloat method of DataOutput. 
    //
    // Uses 
    // Float.floatToIntBits method to convert the float argument to an 
    // int and then writeInt() to write out four bytes.

    public final void writeFloat(float v) throws IOException
	{ 
            // floatToIntBits maps every NaN to one bit pattern.
            writeInt(Float.floatToIntBits(v));
	}

    // Use Double.doubleToLongBits method to converts 
    // double argument to a long and then uses 
    // writeLong() to write out eight bytes.

    public final void writeDouble(double v) throws IOException
	{ 
            writeLong(Double.doubleToLongBits(v));
	}

    // See the general contract of the writeBytes method of 
    // DataOutput.

    public final void writeBytes(String s) throws IOException
	{
	    OutputStream out = this.out;
	    int len = s.length();
	    // The early return keeps a count of 0 from tripping the overflow test below.
	    if (len == 0) return;
	    for (int i = 0 ; i < len ; i++)
		{
		    // Each char keeps its low 8 bits only, so 0x141 is written as 0x41. The count is added
		    // once after the loop.
		    out.write((byte)s.charAt(i));
		}
	    if ((written += len) <= 0) written = Integer.MAX_VALUE;
	}

    // See the general contract 
    // of the writeChars method of DataOutput.
    //
    // For each character in string s, writeChar() 
    // will be called.

    public final void writeChars(String s) throws IOException
	{
            int len = s.length();
            for (int i = 0 ; i < len ; i++)
                writeChar(s.charAt(i));
	}


    // See the general contract 
    // of the writeUTF method of DataOutput.

    public final void writeUTF(String s) throws IOException
	{		
	    // An empty string is only the two-byte zero length.
	    if (s.length() == 0)
		{
		    writeShort(0); // totally empty.
		    return;
		}

	    byte bytearr[];
	    int utflen=0;

	    char[] carr =s.toCharArray();
	
	    // The first pass sizes the output. NUL takes 2 bytes (C0 80), so the data never holds a
	    // zero byte. Below 0x80 takes 1 byte, below 0x800 takes 2, the rest take 3. "aé€" gives
	    // 1+2+3 = 6.
	    for (int i =0; i<carr.length; i++)
		{
		    utflen += ((carr[i] == 0) ?2: 
			       ((carr[i] & 0xff80) == 0) ?1:
			       ((carr[i] & 0xf800) == 0) ?2:3);
		}

	    // the length has to fit into the unsigned short header
	    if (utflen > 65535)
		throw new UTFDataFormatException("UTF data longer than 65535 bytes");

	    bytearr = new byte[utflen];

	    int count =0;
	    
	    for (int i = 0; i< carr.length; i++)
		{
		    // This mirrors the sizing pass. NUL falls to the two-byte branch and becomes C0 80.
		    if (carr[i] > 0 && carr[i] < 0x80)
			bytearr[count++]=(byte)carr[i];	    
		    
		    else 
			if (carr[i] >= 0x800 && carr[i] != 0)
			    {    
				// 0x20AC becomes E2 82 AC.
				bytearr[count++]=(byte)(0xe0 | ((carr[i] >> 12)));
				bytearr[count++]=(byte)(0x80 | ((carr[i] >> 6) & 0x3f));
				bytearr[count++]=(byte)(0x80 | ((carr[i] >> 0) & 0x3f));
			    }
		    
		    else 
			{
			    bytearr[count++]=(byte)(0xc0 | (carr[i] >> 6));
			    bytearr[count++]=(byte)(0x80 | ((carr[i] >> 0) & 0x3f));
			}
		}
	    
	    // writeShort counts its own 2 bytes. out.write bypasses the count, so the data is counted
	    // on the next line.
	    writeShort(bytearr.length);
	    out.write(bytearr);
	    if ((written += bytearr.length) <= 0) written = Integer.MAX_VALUE;
	}

    public final int size()
	{
	    return written;
	}

    protected int written;

    transient byte[] buf = new byte[8];

}
