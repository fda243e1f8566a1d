package COM.velvivia.io;

import COM.velvivia.util.VelviViaSystem;

import java.io.IOException;

/**
* Encodes an ISO Latin 1 character array as bytes array.
*/
public final class ISO8859_1Encoder extends Encoder
{
  /**
  * Encodes the input String into an array of bytes.
  *
  * @param in String to be converted.
  * @return byte array obtained after characters of in have been encoded.
  */
  public final byte[] CharToByte(String in)  
  {
    if (in.length()==0) {
      return new byte[0];
    }
    int len = in.length();
    byte[] out = new byte[len];
    for (int i=0; i<len; i++) {
      char c = in.charAt(i);
      // Chars above 255 have no Latin-1 byte and become '?' (0x3f).
      if (c>255) {
        out[i] = NON_MAPPING_VALUE;
      } else {
        out[i] = (byte) (c & 0xFF);
      }
    }
    return out;
  }

  /**
  * Encodes the input char array into an array of bytes.
  *
  * @param in char array to be converted.
  * @return byte array obtained after characters of in have been encoded.
  */
  public final byte[] CharToByte(char[] in, int offset, int len) 
  {
    checkConversion(in, offset, len);
    if (in.length==0) {
      return new byte[0];
    }
    int pos = len;
    byte[] out = new byte[pos];
    pos = 0;
    for (int i=0; i<len; i++) {
      char c = in[i+offset];
      if (c>255) {
        out[pos++] = NON_MAPPING_VALUE;
      } else {
        out[pos++] = (byte) (c & 0xFF);
      }
    }
    return out;
  }

  /**
  * Decodes part of the given array of bytes into a character array.
  *
  * @param in array of bytes to be converted.
  */
  public final char[] ByteToChar(byte[] in, int offset, int len)
  {
    checkConversion(in, offset, len);
    if (in.length==0) {
      return new char[0];
    }
    char out[] = new char[len];
    int pos = 0;
    for (int i=0; i<len; i++) {
      out[pos++] = (char) (in[i+offset] & 0xFF);
    }
    return out;
  }

  public final byte[] ByteToByte(byte[] in, int offset, int len)
  {
    checkConversion(in, offset, len);
    if (in.length==0) {
      return new byte[0];
    }
    byte out[] = new byte[len];
    VelviViaSystem.arraycopyB(in, offset, out, 0, len);
    return out;
  }

  /**
  * Reads from internal buffer or the set input stream and writes the converted
  * characters into the given array of chars in the bounderies from offset to
  * offset+len. After the first char only chars available without blocking are read.
  *
  * @param charBuffer the array to be filled with the converted chars.
  * @param offset the start of the array offset.
  * @param len is the number of bytes to be converted.
  * @return count of stored chars in <tt>charBuffer</tt>, or -1 at end of stream.
  * @exception IOException if no input stream is set or reading fails.
  */
  public int getChars(char charBuffer[], int offset, int len) throws IOException
  {
    // avoid several calls to getNextChars

	int disp;
    if (inStream==null) {
      throw new IOException("no InputStream set");
    }
    if (offset<0 || len<0 || offset+len>charBuffer.length)
      throw new IndexOutOfBoundsException();
        
	// Only this first char may block. After it, only buffered bytes or input available without
	// blocking are taken, so a short count does not mean end of stream.
	int first = getNextChar(true);
	if (first==-1) {
	  // Returns -1 only when the stream ends before any char; the base class returns 0 in that
	  // case.
	  return -1;
	} else {    
      charBuffer[offset++] = (char) first;
    }
	int left = len-1;
	while (left>0) { 
      if (pos==avail) {
        int nextChar = getNextChar(false);
        if (nextChar==-1 || nextChar==-2) {
          break;
        } else {
          charBuffer[offset++] = (char) nextChar;
          left--;
        }
      } else {
		// Copies the whole buffered run at once, since bytes map one to one onto chars.
		disp = left<avail-pos ? left : avail-pos;
        VelviViaSystem.arraycopyB2C(buffer, pos, charBuffer, offset, disp);
	    pos += disp;
	    left -= disp;
	    offset += disp;
      }
    }
    return len-left;
  }

  
  /**
  * Reads from internal buffer or set input stream and converts an other character.
  *
  * @param blocking whether to wait for input when the buffer is empty
  * @return a char, -1 at end of stream, or -2 if not blocking and no input is available
  */
  protected int getNextChar(boolean blocking) throws IOException
  {
    if (inStream==null) {
      throw new IOException("no InputStream set");
    }
    if (pos==avail) {
      if (!blocking && inStream.available()<=0) {
        return -2;
      }
      // Reset to the start so each refill can use the whole buffer.
      avail = 0;
      pos = 0;
      refillBuffer();
      if (avail==0) {
        return -1;
      }
    }      
    // Masking avoids sign extension: byte 0xE9 (-23) becomes 233.
    return buffer[pos++] & 0x000000ff;
  }  
  
  /**
  * Canonical name
  *
  * @return canonicalname of encoder
  */
  public String canonicalName()
  {
    return "ISO8859_1";
  }
  
  /**
  * Is encoder objects are cacheable?
  *
  * @return true is cacheable
  */
  public boolean canBeCached() 
  {
    // getEncoder therefore hands every caller the same instance, including its streams and buffer
    // positions.
    return true;
  }
}
