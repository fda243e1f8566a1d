package java.io;

// A data input stream lets an application read primitive data types
// from an underlying input stream in a machine-independent
// way. An application uses a data output stream to write data that
// can later be read by a data input stream.
//
public class DataInputStream extends FilterInputStream implements DataInput
{ 
    public DataInputStream(InputStream in) 
	{
	    super(in);
	}

    // Reads some number of bytes from the contained input
    // stream and stores them into the buffer array b.  The number of
    // bytes actually read is returned.

    public final int read(byte b[]) throws IOException
	{
	    return in.read(b,0,b.length);
	}

    // Reads up to len bytes of data from the contained
    // input stream into an array of bytes.  An attempt is made to read
    // as many as len bytes, but a smaller number may be read,
    // possibly zero. The number of bytes actually read is returned
    // as an integer.

    public final int read(byte b[], int off, int len) throws IOException
	{
	    return in.read(b, off, len);
	}

    // See the general contract of the readFully
    // method of DataInput.

    public final void readFully(byte b[]) throws IOException
	{
	    readFully(b, 0, b.length);
	}

    // See the general contract of the 
    // readFully method of DataInput.

    public final void readFully(byte b[], int off, int len)
		throws IOException
	{
	    // A zero length returns at once, before b is touched and even at end of stream.
	    if (len == 0) return;
	    if (len < 0) throw new ArrayIndexOutOfBoundsException();
	    // Written as len > b.length - off rather than off + len > b.length so a large len cannot
	    // wrap past Integer.MAX_VALUE. off itself is not checked here.
	    if (len > b.length - off) throw new ArrayIndexOutOfBoundsException();

	    // The field is read once, so the whole loop uses one stream even if readLine later swaps
	    // this.in for a PushbackInputStream.
	    InputStream in = this.in;
	    int n = 0;
	    // One read may return fewer bytes than asked, so this loops until len is used up. End of
	    // stream first raises EOFException, and the bytes already stored in b stay there.
	    while (len > 0 && (n = in.read(b, off, len)) != -1)
		{
		    off += n;
		    len -= n;
		}
	    if (n == -1) throw new EOFException();
	}

    // See the general contract 
    // of the skipBytes method of DataInput.

    public final int skipBytes(int n) throws IOException
	{
	    int total = 0;
	    int c = 0;
	    while (n > 0)
		{
		    // skip may move less than asked. A result of 0 or below ends the loop, so the total
		    // can fall short of n. A negative n returns 0.
		    c = (int)in.skip(n);
		    if (c <= 0) return total;
		    total += c; n -= c;
		}
	    return total;
	}

    // See the general contract 
    // of the readBoolean method of DataInput.
    //
    // readBoolean reads from the DataInputStream 
    // one byte. A result of
    // int 0 corresponds to boolean false and non-0 int
    // corresponds to true.

    public final boolean readBoolean() throws IOException
	{
	    int ch = in.read();
	    if (ch == -1) throw new EOFException();
	    return (ch != 0);
	}

    // See the general contract 
    // of the readByte method of DataInput.
    //
    // readByte reads from the DataInputStream one byte.

    public final byte readByte() throws IOException
	{
	    int ch = in.read();
	    if (ch == -1) throw new EOFException();

	    // The cast keeps the low 8 bits, so a byte 0xFF comes back as -1.
	    return (byte)(ch);
	}

    // See the general contract 
    // of the readUnsignedByte method of DataInput.
    //
    // readUnsignedByte reads from the
    // DataInputStream one byte.

    public final int readUnsignedByte() throws IOException
	{ 
	    int ch = in.read();
	    if (ch == -1) throw new EOFException();
	    // The value is always in 0..255.
	    return ch;
	}

    // See the general contract 
    // of the readShort method of DataInput.
    //
    // readShort reads from the 
    // DataInputStream two bytes

    public final short readShort() throws IOException
	{
	    short out;

	    // buf is shared scratch for every multi-byte read of this stream. Holding its lock keeps
	    // two threads from mixing their bytes in it.
	    synchronized (buf)
		{
		    readFully(buf,0,2);
		    // Big-endian: bytes 0x12, 0x34 give 0x1234. The & 0xff stops sign extension, and the
		    // short cast then turns 0xFF, 0xFF into -1.
		    out = (short)(((buf[0]&0xff) << 8) | (buf[1]&0xff));
		    return out;
		}
	}

    // See the general contract 
    // of the readUnsignedShort method of 
    // DataInput.
    //
    // Bytes 
    // for this operation are read from the contained 
    // stream

    public final int readUnsignedShort() throws IOException
	{
	    int out;

	    synchronized (buf)
		{
		    readFully(buf,0,2);
		    // Without the short cast the same bytes 0xFF, 0xFF give 65535.
		    out = (((buf[0]&0xff) << 8) | (buf[1]&0xff));

		    return out;
		}
	}

    public final char readChar() throws IOException
	{
            return (char)readUnsignedShort();
	}

    public final int readInt() throws IOException
	{
	    int out;

	    synchronized (buf)
		{
		    readFully(buf,0,4);

		    // Bytes 01 02 03 04 give 0x01020304.
		    out = ((buf[0]&0xff) << 24) 
			| ((buf[1]&0xff) << 16)
			| ((buf[2]&0xff) << 8)
			| (buf[3]&0xff);

		    return out;
		}
	}

    public final long readLong() throws IOException
	{
	    long out;

	    synchronized (buf)
		{
		    readFully(buf,0,8);

		    // 0xFFL widens each byte to long before shifting. An int mask would break the shifts
		    // of 32 and up, since int shifts use only the low 5 bits.
		    out = ((buf[0] & 0xFFL) << 56)
			| ((buf[1] & 0xFFL) << 48)
			| ((buf[2] & 0xFFL) << 40)
			| ((buf[3] & 0xFFL) << 32)
			| ((buf[4] & 0xFFL) << 24)
			| ((buf[5] & 0xFFL) << 16)
			| ((buf[6] & 0xFFL) << 8 )
			| (buf[7] & 0xFFL);

		    return out;
		}
	}

    public final float readFloat() throws IOException 
	{ 
            return Float.intBitsToFloat(readInt());
	}

    public final double readDouble() throws IOException 
	{ 
            return Double.longBitsToDouble(readLong()); 
	}

    // This method does not properly convert bytes to characters. 

    @Deprecated
    public final synchronized String readLine() throws IOException
	{
	    // Each byte becomes one char, so only 0..255 round-trips. A line ends at \n, \r, \r\n or
	    // end of stream, and the terminator is not kept.
	    InputStream in = this.in;
	    boolean terminated=false;
	    int c;

	    if (lineBuf == null)
		lineBuf = new StringBuffer(256);
 	    else
		lineBuf.setLength(0);
		    
	    do {
		switch (c = in.read()) {
		case -1:
		    // EOF also ends a line
		    terminated =true;
		    break;
		case '\n':
		    terminated = true;
		    break;
		case '\r':
		    terminated = true;
		    // After a lone \r the next byte is read ahead. If it is not \n it is pushed back for
		    // the next call. For that, in is replaced by a PushbackInputStream, which stays for
		    // the rest of the stream's life.
		    int c2 = in.read();
		    if (c2 != '\n' && c2 != -1) {
			if (!(in instanceof PushbackInputStream)) {
			    this.in = in = new PushbackInputStream(in);
			}
			((PushbackInputStream)in).unread(c2);
		    }
		    break;
		default:
		    lineBuf.append((char)c);
		}

	    } while ((c >= 0) && !terminated);
	    
	    // null only when end of stream comes before any byte. A \n on its own yields the empty
	    // string.
	    if (c == -1 && lineBuf.length() == 0)
		return null;
	    return new String(lineBuf);
	}

    public final String readUTF() throws IOException
	{
	    return readUTF(this);
	}

    /**
     * The format is an unsigned 16-bit byte count followed by that many bytes, so at most 65535
     * bytes. chararr is sized by bytes since each char takes at least one.
     */
    public final static String readUTF(DataInput in) throws IOException
	{
	    int utflen = in.readUnsignedShort();
	    byte[] bytearr = new byte[utflen];
	    char[] chararr = new char[utflen];

	    int c, char2, char3;
	    int count = 0;
	    int chararr_count=0;

	    in.readFully(bytearr, 0, utflen);

	    while (count < utflen)
		{
		    c = (int) bytearr[count++];
		    if (c >= 0)
			{
			    chararr[chararr_count++]=(char)c;
			}

		    else 
			{
			    // A lead of 110xxxxx needs one 10xxxxxx follow byte. C3 A9 gives (0x03 << 6) |
			    // 0x29 = 0xE9.
			    if ((c & 0xE0) == 0xC0)
				{
				    // A sequence cut off at the end of the data throws rather than reading past
				    // it.
				    if (count >= bytearr.length) throw new UTFDataFormatException();
				    
				    char2 = (int) bytearr[count++];
				    if ((char2 & 0xC0) != 0x80) throw new UTFDataFormatException();
				    chararr[chararr_count++]= (char)(((c & 0x1F) << 6) | (char2 & 0x3F));
				}

			    else if ((c & 0xF0) == 0xE0)
				{
				    if (count >= bytearr.length) throw new UTFDataFormatException();
				    
				    char2 = (int) bytearr[count++];
				    if ((char2 & 0xC0) != 0x80) throw new UTFDataFormatException();
				    
				    if (count >= bytearr.length) throw new UTFDataFormatException();
				    
				    char3 = (int) bytearr[count++];
				    if ((char3 & 0xC0) != 0x80) throw new UTFDataFormatException();
				    
				    chararr[chararr_count++]=(char)(((c & 0x1F) << 12) |
								    ((char2 & 0x3F) << 6) |
								    ((char3 & 0x3F) << 0));
				}

			    else throw new UTFDataFormatException(); 
			}
		}
	    
	    return new String(chararr,0,chararr_count);
	}

    /**
     * Eight bytes, enough for readLong.
     */
    private transient byte[] buf = new byte[8];

    StringBuffer lineBuf;

}
