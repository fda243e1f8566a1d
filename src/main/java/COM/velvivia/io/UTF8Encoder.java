/*
 * Converts between Java chars and UTF-8 bytes, both for whole arrays and for chars pulled one at a
 * time from the inherited input buffer. The two CharToByte methods make one pass to size the
 * output exactly and a second to write it, so both passes must agree on the byte count of each
 * char. Stream reading goes through getNextChar(boolean), which decodes from buffer between pos
 * and avail and refills it through refillBuffer. getNextChar() and getChars use last_char_size to
 * spot a char that straddled a refill, then stash one decoded char in the lookahead fields, which
 * ready, getNextChar() and getChars consult first.
 */
package COM.velvivia.io;

import COM.velvivia.util.VelviViaSystem;

import java.io.IOException;

/////////////////////////////////////////////////////////////////////////
//   CLASS UTF8Encoder
/////////////////////////////////////////////////////////////////////////

/**
 * Equivalent to a java.io.InputStreamReader and a java.io.OutputStreamWriter
 * with the byte encoding/decoding being done in UTF-8. Unpaired surrogates
 * are replaced by '?' (0x3F) when encoding; malformed input read from the
 * stream is returned as U+FFFD.
 *
 * @see java.io.InputStreamReader
 * @see java.io.OutputStreamWriter
 */
public class UTF8Encoder extends Encoder {

    /**
     * A char already decoded from the stream but not yet returned; it only counts while
     * lookahead_set is true.
     */
    private char lookahead_char;
    private boolean lookahead_set;
    /**
     * Byte length of the last char that getNextChar(boolean) decoded while it had to refill the
     * buffer partway, else 0; callers compare it with avail - pos to decide whether to compact the
     * buffer and read ahead.
     */
    private byte last_char_size;

    
    /**
     * Sizes, then fills the output. A valid surrogate pair counts 4 bytes and skips its low half,
     * an unpaired surrogate counts 1 for its '?', and chars from 0xE000 count 3. The masks 0xff80
     * and 0xf800 pick 1 byte below 0x80, 2 below 0x800 and 3 otherwise.
     */
    final public byte[] CharToByte(String str) {
        if (str.length() == 0) return new byte[0];

        int c;
        int count = 0;
        int len = str.length();
        char[] strChars = new char[len];
        str.getChars(0, len, strChars, 0);
        char next;

        for (int i = 0; i < len; i++) {
            c = strChars[i];
            // next is 0 past the last char, and 0 is never a low surrogate, so a trailing high
            // surrogate falls into the unpaired case.
            next = (i < len - 1 ? strChars[i + 1] : 0);
            if (c >= 0xd800) {
                if ((c <= 0xdbff) && (next >= 0xdc00 && next <= 0xdfff)) {
                    count += 4;
                    i += 1;
                } else {
                    if (c <= 0xdfff) count++;
                    else count += 3;
                }
            } else {
                if ((strChars[i] & 0xff80) == 0) count++;
                else {
                    if ((strChars[i] & 0xf800) == 0) count += 2;
                    else count += 3;
                }
            }
        }

        // Second pass; it must take exactly the branches the count took, so that j ends at count.
        byte[] result = new byte[count];
        int j = 0;
        for (int i = 0; i < len; i++) {
            c = strChars[i];
            next = (i < len - 1 ? strChars[i + 1] : 0);
            if (c < 0x80) {
                result[j++] = (byte) c;
            } else if (c < 0x800) {
                // Two bytes carry 5 + 6 bits: U+00E9 gives 0xC0|0x03 = 0xC3 and 0x80|0x29 = 0xA9.
                result[j++] = (byte) (0xc0 | (c >> 6));
                result[j++] = (byte) (0x80 | (c & 0x3f));
            } else {
                // Anything other than a high surrogate followed by a low one: ordinary BMP chars
                // get three bytes, and a lone surrogate of either half becomes one '?' byte.
                if ((c < 0xd800) || (c > 0xdbff) || (next < 0xdc00) || (next > 0xdfff)) {
                    if ((c < 0xd800) || (c > 0xdfff)) {
                        // Three bytes carry 4 + 6 + 6 bits: U+20AC gives 0xE2, 0x82, 0xAC.
                        result[j++] = (byte) (0xe0 | (c >> 12));
                        result[j++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                        result[j++] = (byte) (0x80 | (c & 0x3f));
                    } else {
                        result[j++] = (byte) '?';
                    }
                } else {
                    byte byte1 = (byte) (c >>> 8);
                    byte byte2 = (byte) (c & 0xff);
                    byte byte3 = (byte) (next >>> 8);
                    byte byte4 = (byte) (next & 0xff);
                    // The pair's code point is 0x10000 plus 20 payload bits, and ((c - 0xd800) >>
                    // 6) + 1 rebuilds its top five bits. For U+1F600 (D83D DE00) that value is 1,
                    // and these four lines give F0, 9F, 98 and 80.
                    result[j++] = (byte) (0xf0 | ((((c - 0xd800) >> 6) + 1) >> 2));
                    result[j++] = (byte) (0x80 | (((((c - 0xd800) >> 6) + 1) & 0x3) << 4) | ((c >> 2) & 0xf));
                    result[j++] = (byte) (((byte) (0x80 + (byte) ((byte2 & 0x3) << 4)) + ((byte) (((byte3 & 0xff) - 0xdc) << 2))) + ((byte) ((byte4 & 0xc0) >> 6)));
                    result[j++] = (byte) (0x80 + (byte4 & 0x3f));
                    // Skips the low surrogate already folded into the four bytes.
                    i++;
                }
            }
        }

        return result;
    }



    /**
     * Same two-pass scheme as the String version, limited to strChars[offset] through
     * strChars[offset + chars_len - 1]. A char past that range is not looked at, so a high
     * surrogate at the range end becomes '?'.
     */
    final public byte[] CharToByte(char[] strChars, int offset, int chars_len) {
        checkConversion(strChars, offset, chars_len);
        // An empty array returns at once; a zero-length range of a non-empty array reaches the
        // same empty result through a count of 0.
        if (strChars.length == 0) return new byte[0];

        char c;
        int count = 0;
        char next;

        for (int i = offset; i < (chars_len + offset); i++) {
            c = strChars[i];
            next = (i < (chars_len + offset) - 1 ? strChars[i + 1] : 0);
            if (c >= 0xd800) {
                if ((c <= 0xdbff) && (next >= 0xdc00 && next <= 0xdfff)) {
                    count += 4;
                    i += 1;
                } else {
                    if (c <= 0xdfff) count++;
                    else count += 3;
                }
            } else {
                if ((c & 0xff80) == 0) count++;
                else {
                    if ((c & 0xf800) == 0) count += 2;
                    else count += 3;
                }
            }
        }

        byte[] result = new byte[count];
        int len = chars_len + offset;
        int j = 0;
        for (int i = offset; i < len; i++) {
            c = strChars[i];
            next = (i < (chars_len + offset) - 1 ? strChars[i + 1] : 0);
            if (c < 0x80) {
                result[j++] = (byte) c;
            } else if (c < 0x800) {
                result[j++] = (byte) (0xc0 | (c >> 6));
                result[j++] = (byte) (0x80 | (c & 0x3f));
            } else {
                if ((c < 0xd800) || (c > 0xdbff) || (next < 0xdc00) || (next > 0xdfff)) {
                    if ((c < 0xd800) || (c > 0xdfff)) {
                        result[j++] = (byte) (0xe0 | (c >> 12));
                        result[j++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                        result[j++] = (byte) (0x80 | (c & 0x3f));
                    } else {
                        result[j++] = (byte) '?';
                    }
                } else {
                    byte byte1 = (byte) (c >>> 8);
                    byte byte2 = (byte) (c & 0xff);
                    byte byte3 = (byte) (next >>> 8);
                    byte byte4 = (byte) (next & 0xff);
                    result[j++] = (byte) (0xf0 | ((((c - 0xd800) >> 6) + 1) >> 2));
                    result[j++] = (byte) (0x80 | (((((c - 0xd800) >> 6) + 1) & 0x3) << 4) | ((c >> 2) & 0xf));
                    result[j++] = (byte) (((byte) (0x80 + (byte) ((byte2 & 0x3) << 4)) + ((byte) (((byte3 & 0xff) - 0xdc) << 2))) + ((byte) ((byte4 & 0xc0) >> 6)));
                    result[j++] = (byte) (0x80 + (byte4 & 0x3f));
                    i += 1;
                }
            }
        }

        return result;
    }

    // decoding stops at the first malformed or truncated sequence
    final public char[] ByteToChar(byte[] bytes, int offset, int byte_length) {
        checkConversion(bytes, offset, byte_length);
        if (bytes.length == 0) return new char[0];

        int byte_len = offset + byte_length;
        // No sequence yields more chars than bytes, so byte_length slots always suffice; ASCII
        // maps one to one.
        char[] result = new char[byte_length];
        int j = 0;
        int i = offset;
        while (i < byte_len) {
            if (bytes[i] >= 0) {
                // Non-negative bytes are ASCII.
                result[j] = (char) bytes[i];
                i++;
            } else if ((bytes[i] & 0xE0) == 0xC0) {
                // A lead byte followed by a missing or non-continuation byte ends decoding; the
                // half-built char in result[j] is dropped because j is not advanced.
                result[j] = (char) ((bytes[i++] & 0x1F) << 6);
                if (i < byte_len && (bytes[i] & 0xC0) == 0x80) {
                    result[j] |= (bytes[i++] & 0x3F);
                } else {
                    break;
                }

            } else if ((bytes[i] & 0xF0) == 0xE0) {
                // A 1110xxxx lead supplies the top four bits: E2 82 AC builds 0x2000 | 0x80 | 0x2C
                // = 0x20AC.
                result[j] = (char) ((bytes[i++] & 0x1F) << 12);
                if (i < byte_len && (bytes[i] & 0xC0) == 0x80) {
                    result[j] |= ((bytes[i++] & 0x3F) << 6);
                } else {
                    break;
                }
                if (i < byte_len && (bytes[i] & 0xC0) == 0x80) {
                    result[j] |= (bytes[i++] & 0x3F);
                } else {
                    break;
                }
            } else {
                // Stray continuation bytes and four-byte leads also end decoding.
                break;
            }
            j++;
        }
        // Trims to the j decoded chars: C3 A9 41 gives j = 2 against byte_length 3, so a two-char
        // copy is returned.
        if (byte_length == j) return result;
        else {
            char[] toret = new char[j];
            VelviViaSystem.arraycopyC(result, 0, toret, 0, j);
            return toret;
        }
    }


    /**
     * Passes ASCII bytes through unchanged. It returns null as soon as a two- or three-byte lead
     * appears, and returns a shortened copy of the ASCII prefix when any other high byte stops the
     * scan.
     */
    final public byte[] ByteToByte(byte bytes[], int offset, int byte_length) {
        checkConversion(bytes, offset, byte_length);
        if (bytes.length == 0) {
            return new byte[0];
        }

        int byte_len = offset + byte_length;
        byte[] result = new byte[byte_length];
        int j, i;

        i = offset;
        j = 0;
        while (i < byte_len) {
            if (bytes[i] >= 0) {
                result[j] = bytes[i];
                i++;
                j++;
            } else if ((bytes[i] & 0xE0) == 0xC0) {
                return null;
            } else if ((bytes[i] & 0xF0) == 0xE0) {
                return null;
            } else {
                break;
            }
        }
        if (byte_length == j) {
            return result;
        } else {
            byte[] toret = new byte[j];
            VelviViaSystem.arraycopyB(result, 0, toret, 0, j);
            return toret;
        }
    }


    /**
     * A pending lookahead char counts as ready even when the underlying reader has nothing.
     */
    public boolean ready() {
        if (lookahead_set == false) {
            if (!super.ready())
                return false;
        }
        return true;
    }

    /** Returns the next char, or -1 at end of stream. If the buffer ends in the
     * middle of a multi-byte char after refilling, the partial bytes are moved to
     * the front of the buffer and the following char is kept as lookahead.
     */

    synchronized public int getNextChar() throws IOException {
        // The lookahead char was decoded earlier and must be returned before anything newer.
        if (lookahead_set) {
            lookahead_set = false;
            return lookahead_char;
        }

        int nc = getNextChar(false);
        if (nc == -1) return -1;
        // Fewer bytes remain than the last char spanned across a refill. The tail moves to the
        // front, the buffer is refilled, and one more char is decoded in blocking mode, so a char
        // split at the buffer end is completed rather than misread.
        if (avail - pos < last_char_size) {
            VelviViaSystem.arraycopyB(buffer, pos, buffer, 0, avail - pos);
            avail -= pos;
            pos = 0;
            refillBuffer();
            int lnc = getNextChar(true);
            // -1 here means an incomplete char sits at the buffer end; keep trying while the
            // stream reports more bytes.
            while (lnc == -1 && inStream.available() > 0)
                lnc = getNextChar(true);
            
            if (lnc != -1) {
                lookahead_set = true;
                lookahead_char = (char) lnc;
            }
        }
        return nc;
    }

    /** get another encoded char from the input stream.  istream should be buffered.
     * forget about the push back buffer if set, caller should check that.
     *<br>
     * In blocking mode an incomplete char at the end of the buffer is left
     * unconsumed and -1 is returned. Malformed sequences yield U+FFFD.
     *<br>
     * @return -1 on end of stream
     * @param blocking whether it is ok to block (read in order to complete a char)
     */

    protected int getNextChar(boolean blocking) throws IOException {
        // Reset, so that only a char decoded across a refill in this call reports its size.
        last_char_size = 0;
        int c0, c1, c2;
        boolean bufferFilled = false;
        boolean atEnd;

        if (inStream == null)
            throw new IOException("no InputStream set");

        atEnd = false;
        // A char takes up to three bytes. Unread bytes too near the end of the buffer move to its
        // front, so that a refill in the middle of the char has room for the rest.
        if (pos < avail && buffer.length - pos < 3) {
            VelviViaSystem.arraycopyB(buffer, pos, buffer, 0, avail - pos);
            avail -= pos;
            pos = 0;
        }
        // Empty buffer: refill from the start, and treat nothing read as end of stream. atEnd
        // records that the buffer was just refilled, so the blocking paths below don't refill
        // again.
        if (avail == pos) {
            pos = 0;
            avail = 0;
            refillBuffer();
            if (avail == 0) return -1;
            atEnd = true;
        }
        c0 = buffer[pos++] & 0xff;

        if ((c0 & 0xF0) == 0xE0) { // 3 bytes
            // Only the lead byte is in the buffer. Blocking mode refills once; if fewer than two
            // bytes then follow, it steps pos back over the lead and returns -1, so the char is
            // decoded whole later.
            if (avail == pos) {
                if (blocking) {
                    if (!atEnd) {
                        refillBuffer();
                        bufferFilled = true;
                    }
                    if (avail - pos < 2) { // not enough bytes
                        pos--;
                        return -1;
                    }
                } else {
                    refillBuffer();
                    // Nothing arrived: the input ended inside the char.
                    if (avail == pos)
                        return 0xFFFD;
                }
                atEnd = true;
            }
            c1 = buffer[pos++] & 0xff;
            // A bad second byte is stepped back over so that it starts the next char; only the
            // lead is consumed.
            if ((c1 & 0xC0) != 0x80) {
                // invalid pattern
                pos--;
                return 0xFFFD;
            } else if (avail == pos) {
                if (blocking) {
                    if (!atEnd) {
                        refillBuffer();
                        bufferFilled = true;
                    }
                    if (avail == pos) {
                        pos -= 2;
                        return -1;
                    }
                } else {
                    refillBuffer();
                    if (avail == pos)
                        return 0xFFFD;
                    bufferFilled = true;
                }
            }
            c2 = buffer[pos++] & 0xff;
            // For a bad third byte pos moves back two, so the second byte is read again as the
            // start of the next char.
            if ((c2 & 0xC0) != 0x80) {
                // invalid pattern
                pos -= 2;
                return 0xFFFD;
            }
            // be pessimistic to keep things simple
            if (bufferFilled)
                last_char_size = 3;
            // 1110xxxx 10yyyyyy 10zzzzzz yields xxxx yyyyyy zzzzzz; the masks 0x1F and 0x3F keep
            // those payload bits.
            return ((c0 & 0x1F) << 12) |
                    ((c1 & 0x3F) << 6) |
                    (c2 & 0x3F);
        } else if ((c0 & 0xE0) == 0xC0) { // 2 bytes
            // Same blocking and non-blocking rules as the three-byte case, applied to the one
            // trailing byte.
            if (avail == pos) {
                if (blocking) {
                    if (!atEnd) {
                        refillBuffer();
                        bufferFilled = true;
                    }
                    if (avail == pos) {
                        pos--;
                        return -1;
                    }
                } else {
                    refillBuffer();
                    if (avail == pos)
                        return 0xFFFD;
                    bufferFilled = true;
                }
            }
            c1 = buffer[pos++] & 0xff;
            if ((c1 & 0xC0) != 0x80) {
                // invalid pattern
                pos--;
                return 0xFFFD;
            }
            if (bufferFilled)
                last_char_size = 2;
            return ((c0 & 0x1F) << 6) | (c1 & 0x3F);
        } else if ((c0 & 0x80) == 0) { // 1 byte
            if (bufferFilled)
                last_char_size = 1;
            return c0 & 0x7F;
        } else {
            // invalid singleton pattern
            return 0xFFFD;
        }
    }

    /**
     * Fills cbuf from offs with up to lenI chars and returns the count, or -1 when the stream ends
     * before any char.
     */
    public int getChars(char[] cbuf, int offs, int lenI) throws IOException {
        if (inStream == null)
            throw new IOException("no InputStream set");

        if (offs < 0 || offs + lenI > cbuf.length)
            throw new ArrayIndexOutOfBoundsException();

        int nc, i = 0;
        if (lookahead_set) {
            cbuf[offs] = lookahead_char;
            lookahead_set = false;
            // With the lookahead stored, returning 1 is enough when nothing more is waiting or
            // only one slot was asked for.
            if (inStream.available() == 0 || lenI == 1)
                return 1;
            i++;
        }
        // The first char is read without blocking; at end of stream a stored lookahead still
        // counts as one char.
        nc = getNextChar(false);
        if (nc == -1)
            return i == 1 ? 1 : -1;
        cbuf[offs + i++] = (char) nc;
        while (i < lenI) {
            nc = -1;
            // Buffer drained: reading goes on only while the stream reports available bytes, so
            // the loop doesn't wait. A -1 with avail at 0 means nothing more came.
            if (pos == avail) {
                while (nc == -1 && inStream.available() > 0) {
                    nc = getNextChar(true);
                    if (nc == -1 && avail == 0)
                        break;
                }
            } else {
                // Same straddle handling as getNextChar(): compact the tail, refill if bytes are
                // waiting, and retry the char.
                if (avail - pos < last_char_size) {
                    VelviViaSystem.arraycopyB(buffer, pos, buffer, 0, avail - pos);
                    avail -= pos;
                    pos = 0;
                    if (inStream.available() > 0)
                        refillBuffer();
                    nc = getNextChar(true);
                    while (nc == -1 && inStream.available() > 0) {
                        nc = getNextChar(true);
                        if (nc == -1 && avail == 0)
                            break;
                    }
                } else
                    nc = getNextChar(true);
            }
            // An incomplete char or exhausted input ends the batch, and the chars already stored
            // are returned.
            if (nc == -1)
                break;
            cbuf[offs + i++] = (char) nc;
        }
        return i;
    }

    public String canonicalName() {
        return "UTF8";
    }
}
