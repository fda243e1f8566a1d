package COM.velvivia.io;

import java.io.IOException;

/** 7-bit ASCII; characters outside that range become '?'. */
public final class ASCIIEncoder extends Encoder
{
//=============================================================================
// PUBLIC SECTION
//=============================================================================

public final byte[] CharToByte(String str) {
    if (str.length() == 0)
        return new byte[0];
    int len = str.length();
    byte[] tmp = new byte[len];
    char c;
    for (int i=0; i<len; i++) {
        c = str.charAt(i);
        // Java chars are unsigned, so any value above 127 is outside 7-bit ASCII and becomes '?'.
        if (c > 127)
            tmp[i] = '?';
        else
            tmp[i] = (byte)(c & 0x7f);
    }
    return tmp;
}

/** Converts a char array into a byte array.
 * @param buf array with characters 
 * @param off offset within buf to start conversion
 * @param len number of characters to convert 
 * @return a byte array representing the given characters in the Encoding type
 * @see #CharToByte(String) 
 * @see #ByteToChar(byte[],int,int) 
 * @see #ByteToByte(byte[],int,int) 
 * @throws IndexOutOfBoundsException if off &lt; 0 or off+len&gt;=buf.length */
public final byte[] CharToByte(char[] buf, int off, int len) {
    checkConversion(buf, off, len);
    if (buf.length == 0)
        return new byte[0];
    byte tmp[] = new byte[len];
    for (int i=0; i<len; i++) {
        char c = buf[i+off];
        if (c > 127)
            tmp[i] = '?';
        else
            tmp[i] = (byte)(c & 0x7f);
    }
    return tmp;
}

/** Converts a byte array into a char array.
 * @param buf array with bytes 
 * @param off offset within buf to start conversion
 * @param len number of bytes to convert 
 * @return a char array representing the given characters in the Encoding type
 * @see #ByteToByte(byte[],int,int) 
 * @see #CharToByte(char[],int,int) 
 * @see #CharToByte(String) 
 * @throws IndexOutOfBoundsException if off &lt; 0 or off+len&gt;=buf.length */
public final char[] ByteToChar(byte[] buf, int off, int len) {
    checkConversion(buf, off, len);
    if (buf.length == 0)
        return new char[0];
    char tmp[] = new char[len];
    for (int i=0; i<len; i++) {
        byte b = buf[i+off];
        // Bytes are signed, so 0x80-0xFF arrive here as negatives and become '?'.
        if ((b > 127) || (b < 0))
            tmp[i] = '?';
        else
            tmp[i] = (char)(b & 0x7f);
    }
    return tmp;
}

/** Converts a byte array into another byte array.
 * @param buf bytes to convert 
 * @param off offset within buf to start conversion
 * @param len number of bytes to convert 
 * @return a byte array representing the given bytes in the Encoding type
 * or null if a byte is not 7-bit ASCII
 * @see #ByteToChar(byte[],int,int) 
 * @see #CharToByte(char[],int,int) 
 * @see #CharToByte(String) 
 * @throws IndexOutOfBoundsException if off &lt; 0 or off+len&gt;=buf.length */
public final byte[] ByteToByte(byte[] buf, int off, int len) {
    checkConversion(buf,off,len);
    if (buf.length == 0)
        return new byte[0];

    byte tmp[] = new byte[len];
    for (int i=0; i<len; i++) {
        int ch = buf[off+i];
        // Unlike the other conversions, a single non-ASCII byte makes the whole result null rather
        // than a '?'.
        if ((ch > 0x7f) || (ch < 0))
            return null;
        tmp[i] = (byte)ch;
    }
    return tmp;
}

public int getChars(char[] buf, int off, int len) throws IOException {
    if (inStream == null)
        throw new IOException("no InputStream set");
    if ((off < 0) || (off+len > buf.length))
        throw new IndexOutOfBoundsException();

    // flush whatever is currently in the internal buffer
    int pos = 0;
    // this.pos is the read position in the internal buffer; the local pos counts the characters
    // stored into buf.
    while ((avail > this.pos) && (pos<len))
        buf[off+pos++] = (char)getNextChar(false);
    
    for (int ch;pos<len;) {
        // Only the first character may block, so the call waits for some input and then returns
        // what it has once the stream runs dry.
        ch = getNextChar(pos==0);
        if (ch == -2) return pos; // no more data currently available
        if (ch == -1) {    // EOF
            // -1 is returned only when the stream ends before any character was read.
            if (pos == 0) return -1;
            else break;
        }
        buf[off+pos++] = (char)ch;
    }
    return pos;
}

//=============================================================================
// PRIVATE SECTION
//=============================================================================

protected int getNextChar(boolean blocking) throws IOException {
    if (inStream == null)
        throw new IOException("no InputStream set");
    if (pos == avail) {
        // With the buffer used up, a non-blocking request returns -2 instead of waiting when the
        // stream shows nothing available.
        if (!blocking && inStream.available() <= 0)
            return -2;
        avail = pos = 0;
        refillBuffer();
        if (avail == 0)
            return -1;
    }
    int ch = buffer[pos++] & 0xff;
    // A high byte gives U+FFFD here, whereas ByteToChar gives '?'.
    return ((ch > 127) ? 65533 : ch);
}

    public String canonicalName() { return "ASCII"; }
    public boolean canBeCached() { return true; }
}
