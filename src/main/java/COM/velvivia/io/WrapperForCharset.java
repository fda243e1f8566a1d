/*
 * Adapts a java.nio CharsetEncoder and CharsetDecoder to the Encoder interface. Whole-array
 * conversions use the coders' one-shot encode and decode, and stream reading decodes through
 * byteBuf, which wraps the inherited buffer and is refilled from inStream by compact, read and
 * flip. getNextChar hands out one char per call and parks the second half of a surrogate pair in
 * pendingChar, while getChars decodes straight into the caller's array, after draining pendingChar
 * first. The single-coder constructors set only one side, and canonicalName names whichever side
 * is present.
 */
package COM.velvivia.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

class WrapperForCharset extends Encoder {

    CharsetDecoder decoder;
    CharsetEncoder encoder;
    ByteBuffer byteBuf; // wraps the input buffer
    /**
     * Output window for getNextChar: limit 1 for a single char, widened to 2 when the next char is
     * a surrogate pair.
     */
    CharBuffer oneChar;
    private int pendingChar = -1; // second half of a surrogate pair, or -1

    WrapperForCharset(Charset charSet) {
        encoder = charSet.newEncoder();

        // Encoding substitutes the encoder's replacement bytes for malformed or unmappable input
        // instead of failing.
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        buffer = new byte[8192];

        decoder = charSet.newDecoder();
        buffer = new byte[8192];
        // byteBuf must wrap the same array as buffer, because refills read into buffer and
        // decoding reads through byteBuf.
        byteBuf = ByteBuffer.wrap(buffer);
        // Limit 0 marks the wrapped buffer as empty, so the first decode request reads from the
        // stream.
        byteBuf.limit(0);

        // Output is limited to one char per decode call; the second slot holds a surrogate pair.
        oneChar = CharBuffer.allocate(2);
    }

    /**
     * Encode-only wrapper: decoder, byteBuf and oneChar stay null.
     */
    WrapperForCharset(CharsetEncoder e) {
        encoder = e;
        encoder.onMalformedInput(CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        buffer = new byte[8192];
    }

    /**
     * Decode-only wrapper that keeps the decoder's own error actions; encoder stays null.
     */
    WrapperForCharset(CharsetDecoder d) {
        decoder = d;
        buffer = new byte[8192];
        byteBuf = ByteBuffer.wrap(buffer);
        byteBuf.limit(0);

        oneChar = CharBuffer.allocate(2);
    }

    /**
     * Encodes the whole string in one call; a CharacterCodingException is rethrown unchecked with
     * the original as its cause.
     */
    public byte[] CharToByte(String s) {
        CharBuffer cb = CharBuffer.allocate(s.length());
        cb.put(s);
        cb.rewind();

        ByteBuffer bb;
        try {
            bb = encoder.encode(cb);
        } catch (CharacterCodingException ex) {
            RuntimeException wrapped = new RuntimeException(ex.getMessage());
            wrapped.initCause(ex);
            throw wrapped;
        }
        bb.rewind();

        // When the backing array holds exactly the encoded bytes it is returned as is; otherwise
        // the remaining bytes are copied into a new array.
        if (bb.hasArray() && bb.arrayOffset() == 0) {
            byte[] buf = bb.array();
            if (buf.length == bb.remaining()) {
                return buf;
            }
        }

        byte[] buf = new byte[bb.remaining()];
        bb.get(buf);
        return buf;
    }

    /**
     * Same as the String version, for the chars from offset through offset + chars_len - 1.
     */
    public byte[] CharToByte(char[] b, int offset, int chars_len) {
        CharBuffer cb = CharBuffer.wrap(b, offset, chars_len);
        ByteBuffer bb;
        try {
            bb = encoder.encode(cb);
        } catch (CharacterCodingException ex) {
            RuntimeException wrapped = new RuntimeException(ex.getMessage());
            wrapped.initCause(ex);
            throw wrapped;
        }
        bb.rewind();

        if (bb.hasArray() && bb.arrayOffset() == 0) {
            byte[] buf = bb.array();
            if (buf.length == bb.remaining()) {
                return buf;
            }
        }

        byte[] buf = new byte[bb.remaining()];
        bb.get(buf);
        return buf;
    }

    /**
     * Decodes the byte range in one call, apart from the stream state held in byteBuf.
     */
    public char[] ByteToChar(byte[] avail_buf, int offset, int avail_len) {
        ByteBuffer bb = ByteBuffer.wrap(avail_buf, offset, avail_len);
        CharBuffer cb;
        try {
            cb = decoder.decode(bb);
        } catch (CharacterCodingException ex) {
            RuntimeException wrapped = new RuntimeException(ex.getMessage());
            wrapped.initCause(ex);
            throw wrapped;
        }
        cb.rewind();
        if (cb.hasArray() && cb.arrayOffset() == 0) {
            char[] buf = cb.array();
            if (buf.length == cb.remaining()) {
                return buf;
            }
        }
        char[] buf = new char[cb.remaining()];
        cb.get(buf);
        return buf;
    }

    public byte[] ByteToByte(byte[] avail_buf, int offset, int avail_len) {
        return null;
    }

    // returns -2 when not blocking and no complete char is available, -1 at end of input
    protected int getNextChar(boolean blocking_thisTime) throws IOException {
        if (inStream == null)
            throw new IOException("no InputStream set");

        if (pendingChar >= 0) {
            int c = pendingChar;
            pendingChar = -1;
            return c;
        }
        // Start with room for exactly one char.
        oneChar.clear();
        oneChar.limit(1);
        CoderResult res;
        boolean tried_eoi = false;
        while (true) {
            if (byteBuf.hasRemaining() || tried_eoi) {
                res = decoder.decode(byteBuf, oneChar, tried_eoi);
                if (res.isError()) {
                    res.throwException();
                }
                // An overflow with nothing written means the next char needs two slots, a
                // surrogate pair, so the limit widens to 2 and decoding runs again.
                if (oneChar.position() == 0 && res.isOverflow()) {
                    oneChar.limit(2);
                    res = decoder.decode(byteBuf, oneChar, tried_eoi);
                    if (res.isError()) {
                        res.throwException();
                    }
                }
                // A pair returns its high half now and keeps the low half for the next call.
                if (oneChar.position() == 2) {
                    pendingChar = oneChar.get(1);
                    return oneChar.get(0);
                }
                if (oneChar.position() == 1) {
                    return oneChar.get(0);
                }
                // End of input has been signalled to the decoder and nothing came out.
                if (tried_eoi) return -1;
            }

            // Non-blocking callers get -2 rather than a wait when the stream has no bytes ready.
            if (!blocking_thisTime && inStream.available() <= 0) {
                return -2;
            }

            // compact moves unread bytes to the front and leaves position after them, so the read
            // appends into the rest of the shared array; flip then exposes the old and new bytes
            // to the decoder.
            byteBuf.compact();
            int rdlen = inStream.read(buffer, byteBuf.position(), byteBuf.limit() - byteBuf.position());
            if (rdlen > 0) {
                byteBuf.position(byteBuf.position() + rdlen);
            } else {
                // no more bytes: treat as end of input
                tried_eoi = true;
            }

            byteBuf.flip(); // makes the position be zero
        }
    }

    // decodes independently of getNextChar; returns the number of chars stored, or -1 if none
    public int getChars(char[] cb, int offset, int len) throws IOException {
        if (inStream == null)
            throw new IOException("no InputStream set");

        // A low surrogate left by getNextChar goes first; a one-char range cannot take a pair, so
        // getNextChar splits it.
        if (len > 0 && (len == 1 || pendingChar >= 0)) {
            int c = getNextChar(true);
            if (c == -1)
                return -1;
            cb[offset] = (char) c;
            return 1;
        }
        CoderResult res;
        // The wrap sets position to offset and limit to offset + len, so decoded chars land in
        // place in cb.
        CharBuffer cbuf = CharBuffer.wrap(cb, offset, len);
        boolean tried_eoi = false;

        while (true) {
            if (byteBuf.hasRemaining() || tried_eoi) {
                res = decoder.decode(byteBuf, cbuf, tried_eoi);
                if (res.isError()) {
                    res.throwException();
                }
                // Returns once the range is full or input has ended; a partial fill without end of
                // input keeps reading, so this can block until len chars arrive.
                if (res.isOverflow() || tried_eoi) {
                    cbuf.flip();
                    // After flip, remaining counts from index 0, so offset is subtracted: offset 5
                    // with 3 chars decoded gives 8 - 5 = 3.
                    int sz = cbuf.remaining() - offset;
                    return sz > 0 ? sz : -1;
                }
            }

            byteBuf.compact();
            int rdlen = inStream.read(buffer, byteBuf.position(), byteBuf.limit() - byteBuf.position());
            if (rdlen > 0) {
                byteBuf.position(byteBuf.position() + rdlen);
            } else {
                // no more bytes: treat as end of input
                tried_eoi = true;
            }

            byteBuf.flip(); // makes the position be zero
        }
    }

    public String canonicalName() {
        // Prefers the encoder's charset name and falls back to the decoder's.
        if (encoder != null) {
            return encoder.charset().name();
        } else {
            return decoder.charset().name();
        }
    }
}
