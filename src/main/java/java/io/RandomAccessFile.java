/*
 * Gives random read and write access to a file through a native FileDescriptor. For a file whose
 * class is COM.velvivia.io.RomizedFile, it gives read access through a RomizedFileInputStream
 * taken from the file's URL instead. Each read, seek, length and pointer call checks delegate
 * first and otherwise uses fd. The typed DataInput and DataOutput methods are built on read,
 * readFully and write, and stage big-endian bytes in an 8-byte scratch buffer under its lock. When
 * lost-file tracking is on, the open is recorded so finalize can report a file that was never
 * closed.
 */
package java.io;

import COM.velvivia.io.RomizedFileInputStream;
import COM.velvivia.pvm.IOStatistics;
import COM.velvivia.pvm.LostFile;

import java.nio.channels.FileChannel;

public class RandomAccessFile implements DataOutput, DataInput, Closeable
  {
  /**
   * Native handle; it stays null when the romized branch sets delegate instead.
   */
  private FileDescriptor      fd;
  private RomizedFileInputStream delegate;//when using RomizedFile, delegate is set to RomizedFileInputStream
  /**
   * Set only if lost-file tracking was enabled at open. close clears it, so finalize reports only
   * files still open.
   */
  private LostFile             openedAt;
  /**
   * Shared 8-byte buffer, big enough for a long. Every user locks on it so concurrent typed reads
   * or writes cannot mix their bytes.
   */
  private byte[] scratchPad = new byte[8];

  public RandomAccessFile(String name, String mode) throws FileNotFoundException {
		  this(new File(name), mode);
		  }
		  
  public RandomAccessFile(File file, String mode) throws FileNotFoundException
    {
    // The romized case is chosen by exact class name, so a subclass of that class takes the native
    // branch.
    if ((file != null) &&
        (file.getClass().getName().equals("COM.velvivia.io.RomizedFile"))) {

      try {
        // mode is not examined on this path. An IOException while opening is reported as
        // FileNotFoundException carrying the file name.
        delegate = (RomizedFileInputStream) file.toURL().openConnection().getInputStream();
        }
      catch (java.io.IOException ex) {
        throw new FileNotFoundException(file.getName());
        }
      }
    else {  
      // The first character must be 'r' and, if there is more, the second must be 'w'. So "r" and
      // "rw" pass, while "w" or "ra" throw.
      if ((mode.charAt(0) != 'r') || (mode.length() != 1 && mode.charAt(1) != 'w'))
        throw new IllegalArgumentException();
      fd = new FileDescriptor(file.getPath(), mode);
	  if (IOStatistics.lostFileTrackingEnabled())
        openedAt = new LostFile(this.getClass().getName(), file.getName());
      };
    }

  public final FileDescriptor getFD() throws IOException
    {
    return fd;
    }

  public void setLength(long newLength) throws IOException
    {
    // Grows the file by writing one zero byte at the last new position, or shrinks it by
    // truncating at newLength. Example: length 100, pointer 80, setLength(50) seeks to 50 and
    // truncates, and the pointer stays at 50 because 80 is not below 50. Growing from 10 to 20
    // with pointer 5 writes at 19, then returns the pointer to 5.
    long currentLength = length();
    if (currentLength == newLength)
      return;

    long filePtr = getFilePointer();
    if (currentLength < newLength) {
      seek(newLength - 1);
      write(0);
      }
    else
      if (currentLength > newLength) {
        seek(newLength);
        fd.truncate();
        };

    if (filePtr < newLength)
      seek(filePtr);
    }

  public int read() throws IOException
    {
    if (delegate != null) return delegate.read();
    return fd.readOneByte();
    }

  public int read(byte[] b) throws IOException
    {
	if (delegate !=null) return delegate.read(b, 0, b.length);
    return read(b, 0, b.length);
    }

  public int read(byte[] b, int off, int len) throws IOException
    {
    // Bounds are checked before delegating, and a zero length returns 0 without touching the
    // stream.
    if (((b.length - off) < len) || (off < 0) || (len < 0))
      throw new IndexOutOfBoundsException();
    else if (len == 0)
      return 0;
    if (delegate !=null) return delegate.read(b, off, len);
    return fd.read(b, off, len);
    }

  public final void readFully(byte[] b) throws IOException
    {
    readFully(b, 0, b.length);
    }

  public final void readFully(byte[] b, int off, int len) throws IOException
    {
    if (((b.length - off) < len) || (off < 0) || (len < 0))
      throw new IndexOutOfBoundsException();

    // Loops because one read may return fewer bytes than asked. A result of 0 or -1 before len
    // bytes arrive throws EOFException, with the bytes already read left in b.
    for (int bytesRead = 0; len > 0;) {
      bytesRead = (delegate!= null)? delegate.read(b, off, len): fd.read(b, off, len);
      if (bytesRead <= 0)
        throw new EOFException();
      off   += bytesRead;
      len   -= bytesRead;
      }
    }

  public int skipBytes(int n) throws IOException
    {
    if (n <= 0)
      return 0;
    if (delegate !=null)
      return (int) delegate.skip(n);

    // The native branch clamps n to the bytes left: length 10, pointer 7 and n 5 skip 3. The
    // delegate branch passes n through unchanged.
    long len = length();
    long pos = getFilePointer();
    if (pos + n > len)
      n = (int)(len - pos);
    return (int) fd.skip(n);
    }

  public void write(int b) throws IOException
    {
    fd.writeOneByte(b);
    }

  public void write(byte b[]) throws IOException
    {
    write(b, 0, b.length);
    };

  public void write(byte b[], int off, int len) throws IOException
    {
    if (((b.length - off) < len) || (off < 0) || (len < 0))
      throw new IndexOutOfBoundsException();
    else
      fd.write(b, off, len);
      }

  public long getFilePointer() throws IOException
    {
    if (delegate !=null) return delegate.getFilePointer();
    return fd.getPosition();
    }

  public void seek(long pos) throws IOException
    {
    if (delegate !=null) {
      delegate.seek(pos);
      return;
      }

    fd.seek(pos);
    }

  public long length() throws IOException
    {
    if (delegate !=null) return delegate.length();
    return fd.length();
    }

  /**
   * In the delegate case close only clears the tracking record; the delegate stream is not closed
   * here.
   */
  public void close() throws IOException
    {
    openedAt = null;
    if (delegate != null)
      return;
    fd.close();
    }

  protected void finalize() throws Throwable
    {
    // A file that is still valid and still has a tracking record was never closed, so it is
    // reported before close runs.
    if (openedAt != null && fd != null && fd.valid())
      IOStatistics.addLostFile(openedAt);
    close();
    };

  public final boolean readBoolean() throws IOException
    {
    int ch = read();
    if (ch == -1)
      throw new EOFException();
    return (ch != 0);
    }

  public final byte readByte() throws IOException
    {
    int ch = read();
    if (ch == -1)
      throw new EOFException();
    return (byte)ch;
    }

  public final int readUnsignedByte() throws IOException
    {
    int ch = read();
    if (ch == -1)
      throw new EOFException();
    return ch;
    }

  public final short readShort() throws IOException
    {
    synchronized(scratchPad) {
      // Big-endian: bytes 0x12 then 0x34 give 0x1234, and the cast to short keeps the sign.
      readFully(scratchPad, 0, 2) ;
      return (short)(((scratchPad[0] & 0xFF) << 8) | (scratchPad[1] & 0xFF));
      }
    }

  public final int readUnsignedShort() throws IOException
    {
    synchronized(scratchPad) {
      readFully(scratchPad, 0, 2) ;
      return ((scratchPad[0] & 0xFF) << 8) | (scratchPad[1] & 0xFF);
      }
    }

  public final char readChar() throws IOException {
	 // A char is the unsigned 16-bit value, so bytes 0xFF 0xFE give char 0xFFFE.
	 return (char)readUnsignedShort();
	 }

  public final int readInt() throws IOException
    {
    synchronized(scratchPad) {
      readFully(scratchPad, 0, 4) ;
      return ((scratchPad[0] & 0xFF) << 24) |
             ((scratchPad[1] & 0xFF) << 16) |
             ((scratchPad[2] & 0xFF) << 8) |
             (scratchPad[3] & 0xFF);
      }
    }

  public final long readLong() throws IOException
    {
    synchronized(scratchPad) {
      readFully(scratchPad, 0, 8) ;
      // Each byte is widened with 0xFFL before shifting, because with an int mask the shifts of 32
      // and more would wrap.
      return ((scratchPad[0] & 0xFFL) << 56) |
             ((scratchPad[1] & 0xFFL) << 48) |
             ((scratchPad[2] & 0xFFL) << 40) |
             ((scratchPad[3] & 0xFFL) << 32) |
             ((scratchPad[4] & 0xFFL) << 24) |
             ((scratchPad[5] & 0xFFL) << 16) |
             ((scratchPad[6] & 0xFFL) << 8) |
             ((scratchPad[7] & 0xFFL));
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

  public final String readLine() throws IOException
    {
    // Finds the line length by scanning 8-byte chunks from the current pointer. It then seeks back
    // and reads exactly that many bytes, so the pointer ends just past the terminator rather than
    // past the whole last chunk.
    long currentPosition = getFilePointer();
    byte[] b;
    
    int bytesRead, len = 0, extra = 0;
	synchronized(scratchPad) {
		// count bytes up to and including the first line terminator
		scan:
		for (bytesRead = read(scratchPad); bytesRead > 0; bytesRead = read(scratchPad)) {
		  for (int i = 0; i < bytesRead; i++) {
			 len++;
			 if ((scratchPad[i] == '\n') || (scratchPad[i] == '\r'))
				break scan;
			 }
		  }
		};

    // A length of zero means EOF at the start, so null is returned; a final line with no
    // terminator keeps all its bytes.
    if (len == 0)
      return null;
    b = new byte[len];
    seek(currentPosition);
    
	readFully(b);
    // '\r' falls through to '\n', so both drop one terminator byte. After '\r' one more byte is
    // read and kept only if it is '\n'; otherwise the pointer steps back. Example: "ab\r\ncd"
    // returns "ab" and leaves the pointer at 'c'.
    switch(b[len - 1]) {
      case '\r' : {
        int ch = read();
        if ((ch != -1) && (ch != '\n'))
          seek(getFilePointer() - 1);
        }
      case '\n' :  extra = 1;
      };
   
    // The hibyte constructor with hibyte 0 maps each byte to the char of the same value 0 to 255.
    return new String(b, 0, 0, len - extra);
    }

  public final String readUTF() throws IOException
    {
    // The two-byte prefix counts bytes, not chars. c is sized to len because no group yields more
    // than one char.
    int len = readUnsignedShort();

    byte b[] = new byte[len];
    readFully(b, 0, len);
    char[] c = new char[len];
    int count = 0, c2 = 0, c3 = 0;

    // Decodes one-, two- and three-byte modified UTF-8 groups. A lead byte of form 10xxxxxx or
    // 1111xxxx, or a missing or malformed continuation byte, throws UTFDataFormatException.
    while (count < len) {
      if (b[count] >= 0)
        c[c3] = (char)b[count++];
      else if ((b[count] & 0xe0) == 0xc0) {
        c2 = (b[count++] & 0x1f) << 6;
        if ((count < b.length) && ((b[count] & 0xc0) == 0x80)) {
          c[c3] = (char)(c2 | b[count++] & 0x3f);
          }
        else {
          throw (new UTFDataFormatException());
          }
        }
      else if ((b[count] & 0xf0) == 0xe0) {
        c2 = (b[count++] & 0x1f) << 12;
        if ((count < b.length) && ((b[count] & 0xc0) == 0x80)) {
          c2 |= (b[count++] & 0x3f) << 6;
          if ((count < b.length) && ((b[count] & 0xc0) == 0x80))
            c[c3] = (char)(c2 | b[count++] & 0x3f);
          else
            throw (new UTFDataFormatException());
          }
        else {
          throw (new UTFDataFormatException());
          }
        }
      else {
        throw (new UTFDataFormatException());
        }
      c3++;
      }
    return new String(c, 0, c3);
    }

  public final void writeBoolean(boolean v) throws IOException {
    write(v ? 1 : 0);
    }

  public final void writeByte(int v) throws IOException {
    write(v);
    }

  public final void writeShort(int v) throws IOException {
	synchronized(scratchPad) {
      // Only the low 16 bits of v are written, high byte first.
      scratchPad[0] = (byte)((v >>> 8) & 0xFF);
      scratchPad[1] = (byte)((v >>> 0) & 0xFF);
      write(scratchPad, 0, 2);
	  }
    }

  public final void writeChar(int v) throws IOException {
	synchronized(scratchPad) {
      scratchPad[0] = (byte)((v >>> 8) & 0xFF);
      scratchPad[1] = (byte)((v >>> 0) & 0xFF);
      write(scratchPad, 0, 2);
	  }
    }

  public final void writeInt(int v) throws IOException {
	synchronized (scratchPad) {
      scratchPad[0] = (byte)((v >>> 24) & 0xFF);
      scratchPad[1] = (byte)((v >>> 16) & 0xFF);
      scratchPad[2] = (byte)((v >>>  8) & 0xFF);
      scratchPad[3] = (byte)((v >>>  0) & 0xFF);
      write(scratchPad, 0, 4);
	  }
    }

  public final void writeLong(long v) throws IOException {
	synchronized (scratchPad) {
	  scratchPad[0] = (byte)((v >>> 56) & 0xFF);
	  scratchPad[1] = (byte)((v >>> 48) & 0xFF);
	  scratchPad[2] = (byte)((v >>> 40) & 0xFF);
	  scratchPad[3] = (byte)((v >>> 32) & 0xFF);
	  scratchPad[4] = (byte)((v >>> 24) & 0xFF);
	  scratchPad[5] = (byte)((v >>> 16) & 0xFF);
	  scratchPad[6] = (byte)((v >>>  8) & 0xFF);
	  scratchPad[7] = (byte)((v >>>  0) & 0xFF);
	  write(scratchPad, 0, 8);
	  }
    }

  public final void writeFloat(float v) throws IOException {
    writeInt(Float.floatToIntBits(v));
    }

  public final void writeDouble(double v) throws IOException {
    writeLong(Double.doubleToLongBits(v));
    }

  public final void writeBytes(String s) throws IOException {
    // Keeps only the low 8 bits of each char, so char 0x141 is written as 0x41.
    for(int i=0;i<s.length();i++)
      writeByte((byte)(s.charAt(i) & 0xFF));
    }

  public final void writeChars(String s) throws IOException {
    for(int i=0;i<s.length();i++)
      writeChar(s.charAt(i));
    }

  public final void writeUTF(String s) throws IOException {
    // DataOutputStream writes the modified UTF-8 that readUTF reads, and refuses more than 65535 bytes.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    new DataOutputStream(b).writeUTF(s);
    write(b.toByteArray());
    }

   public final FileChannel 	   getChannel() {
   	  return fd.getChannel(this);
	  }
  };
