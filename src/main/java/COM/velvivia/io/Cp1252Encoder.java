/*
 * Converts between Java chars and single-byte Windows code page 1252 bytes. The array and String
 * methods allocate a result and hand the per-character work to two static helpers, one per
 * direction. getChars pulls decoded characters one at a time from getNextChar, which reads the
 * inherited byte buffer, refills it from the input stream when pos reaches avail, and decodes each
 * byte through the same ByteToChar helper. ByteToByte does no mapping and accepts only 7-bit
 * bytes.
 */
package COM.velvivia.io;

import java.io.IOException;

/** Windows code page 1252. 
 * Superset of ISO-8859-1 with printable characters assigned
 * to the positions of the 8 bit control codes 0x80-0x9F.
 * Characters that cannot be encoded become '?'. */
public final class Cp1252Encoder extends Encoder
{
//=============================================================================
// PUBLIC SECTION
//=============================================================================

public final byte[] CharToByte(String str) {
        // An empty string returns a new zero-length array without reaching the helper.
        if (str.length() == 0)
            return new byte[0];
        // The string's characters are copied into an array so the shared helper can map them; each
        // char yields exactly one byte, so tmp has the same length.
        char[] buf = new char[str.length()];
        str.getChars(0,buf.length,buf,0);
        byte[] tmp = new byte[buf.length];
        CharToByte(buf, 0, buf.length, tmp, 0);
        return tmp;
}

public final byte[] CharToByte(char[] buf, int off, int len) {
        checkConversion(buf,off,len);
        // buf.length, not len, decides the empty-result shortcut.
        if (buf.length == 0)
            return new byte[0];
        byte[] tmp = new byte[len];
        CharToByte(buf, off, len, tmp, 0);
        return tmp;
}

public final char[] ByteToChar(byte[] buf, int off, int len) {
        checkConversion(buf,off,len);
        if (buf.length == 0)
            return new char[0];
        char tmp[] = new char[len];
        ByteToChar(buf, off, len, tmp, 0);
        return tmp;
}

/**
 * Bytes pass through unchanged only when every one is in 0..0x7f; a byte with the high bit set is
 * negative in Java, so for example {0x41, (byte)0xE9} makes the whole call return null.
 */
public final byte[] ByteToByte(byte[] buf, int off, int len) {
        checkConversion(buf,off,len);
        if (buf.length == 0)
            return new byte[0];
        byte tmp[] = new byte[len];
        for (int i=0; i<len; i++) {
            int ch = buf[off+i];
            if ((ch > 0x7f) || (ch < 0))
                return null;
            tmp[i] = (byte)ch;
        }
        return tmp;
}

/**
 * Fills buf from off with up to len decoded characters and returns how many were stored.
 */
public int getChars(char[] buf, int off, int len) throws IOException {
    if (inStream == null)
        throw new IOException("no InputStream set");
    if ((off < 0) || (off+len > buf.length))
        throw new IndexOutOfBoundsException();

    // This local pos counts stored characters and shadows the inherited buffer position.
    for (int pos=0, ch; pos<len;) {
        // Only the first character may block; once one is stored, the method returns what it has
        // instead of waiting.
        ch = getNextChar(pos == 0);
        if (ch == -2)
            return pos; // no more data currently available
        // EOF with nothing stored gives -1; after a partial read the count is returned and a later
        // call reports -1.
        if (ch == -1) { // EOF
            if (pos == 0)
                return -1;
            else return pos;
        }
        buf[off+pos++] = (char)ch;
    }
    return len;
}

//=============================================================================
// PRIVATE SECTION
//=============================================================================

protected int getNextChar(boolean blocking) throws IOException {
    if (inStream == null)
        throw new IOException("no InputStream set");
    // Allocated lazily, and because it is transient it is recreated after deserialization.
    if (tempChar == null)
        tempChar = new char[1];
    // When the buffer is used up, a non-blocking call returns -2 if the stream reports nothing
    // available; otherwise the buffer is reset and refilled, and avail still being 0 means EOF.
    if (pos == avail) {
        if (!blocking && inStream.available() <= 0)
            return -2;
        avail = pos = 0;
        refillBuffer();
        if (avail == 0)
            return -1;
    }
    // Decodes one byte and advances pos by one; the char result is in 0..0xFFFF, so it never
    // collides with -1 or -2.
    ByteToChar(buffer, pos++, 1, tempChar, 0);
    return tempChar[0];
}

// single-char buffer for getNextChar
private transient char tempChar[];

/** Utility function for common code in CharToByte(String) and CharToByte(char[]). */
private final static void CharToByte(char[] src, int sOff, int sLen, byte[] tgt, int tOff) {
        byte tmp;
        // The pre-decrement runs the body exactly sLen times, moving source and target offsets
        // together.
        for (; --sLen>=0; sOff++, tOff++) {
            // Only the listed characters map into 0x80..0x9F; every other character falls to the
            // default branch.
            switch (src[sOff] & 0xffff) {
              case 0x20AC: tmp = (byte)0x80; break;
              case 0x201A: tmp = (byte)0x82; break;
              case 0x0192: tmp = (byte)0x83; break;
              case 0x201E: tmp = (byte)0x84; break;
              case 0x2026: tmp = (byte)0x85; break;
              case 0x2020: tmp = (byte)0x86; break;
              case 0x2021: tmp = (byte)0x87; break;
              case 0x02C6: tmp = (byte)0x88; break;
              case 0x2030: tmp = (byte)0x89; break;
              case 0x0160: tmp = (byte)0x8A; break;
              case 0x2039: tmp = (byte)0x8B; break;
              case 0x0152: tmp = (byte)0x8C; break;
              case 0x017D: tmp = (byte)0x8E; break;
              case 0x2018: tmp = (byte)0x91; break;
              case 0x2019: tmp = (byte)0x92; break;
              case 0x201C: tmp = (byte)0x93; break;
              case 0x201D: tmp = (byte)0x94; break;
              case 0x2022: tmp = (byte)0x95; break;
              case 0x2013: tmp = (byte)0x96; break;
              case 0x2014: tmp = (byte)0x97; break;
              case 0x02DC: tmp = (byte)0x98; break;
              case 0x2122: tmp = (byte)0x99; break;
              case 0x0161: tmp = (byte)0x9A; break;
              case 0x203A: tmp = (byte)0x9B; break;
              case 0x0153: tmp = (byte)0x9C; break;
              case 0x017E: tmp = (byte)0x9E; break;
              case 0x0178: tmp = (byte)0x9F; break;
              default: 
                  // Unlisted characters in 0x80..0x9F and any above 0xFF become '?', the rest keep
                  // their low byte: 0x00E9 gives 0xE9, while 0x0090 and 0x0100 both give '?'.
                  if ((0x7f < src[sOff]) && (src[sOff] < 0xa0) || 
                      (src[sOff] > 0xff) || 
                      (src[sOff] > 0xffff) || 
                      (src[sOff] < -1)) // cannot convert to byte
                      tmp = '?' ;
                  else
                      tmp = (byte)(src[sOff] & 0xff);
            }
            tgt[tOff] = tmp;
        }
}

/** Utility function for common code in ByteToChar(byte[],int,int) and getNextChar. */
private final static void ByteToChar(byte[] src, int sOff, int sLen, char[] tgt, int tOff) {
        char tmp;
        for (; --sLen>=0; sOff++, tOff++) {
            // Masking with 0xff turns the signed byte into 0..255 so the cases can match;
            // (byte)0xE9 is -23 without it.
            switch (src[sOff] & 0xff) {
              case 0x80: tmp = (char)0x20AC; break;
              case 0x82: tmp = (char)0x201A; break;
              case 0x83: tmp = (char)0x0192; break;
              case 0x84: tmp = (char)0x201E; break;
              case 0x85: tmp = (char)0x2026; break;
              case 0x86: tmp = (char)0x2020; break;
              case 0x87: tmp = (char)0x2021; break;
              case 0x88: tmp = (char)0x02C6; break;
              case 0x89: tmp = (char)0x2030; break;
              case 0x8A: tmp = (char)0x0160; break;
              case 0x8B: tmp = (char)0x2039; break;
              case 0x8C: tmp = (char)0x0152; break;
              case 0x8E: tmp = (char)0x017D; break;
              case 0x91: tmp = (char)0x2018; break;
              case 0x92: tmp = (char)0x2019; break;
              case 0x93: tmp = (char)0x201C; break;
              case 0x94: tmp = (char)0x201D; break;
              case 0x95: tmp = (char)0x2022; break;
              case 0x96: tmp = (char)0x2013; break;
              case 0x97: tmp = (char)0x2014; break;
              case 0x98: tmp = (char)0x02DC; break;
              case 0x99: tmp = (char)0x2122; break;
              case 0x9A: tmp = (char)0x0161; break;
              case 0x9B: tmp = (char)0x203A; break;
              case 0x9C: tmp = (char)0x0153; break;
              case 0x9E: tmp = (char)0x017E; break;
              case 0x9F: tmp = (char)0x0178; break;
              // These five byte values have no entry in the table and decode to 0xFFFD.
              case 0x81: case 0x8D: case 0x8F: case 0x90: case 0x9D: tmp = (char)0xFFFD; break;
              // Bytes 0x00..0x7F and 0xA0..0xFF decode to the char of the same value, e.g. 0xE9 to
              // 0x00E9.
              default:   tmp = (char)(src[sOff] & 0xff);
            }
            tgt[tOff] = tmp;
        }
}

    public String canonicalName() { return "Cp1252"; }
}
