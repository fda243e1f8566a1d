package COM.velvivia.io;

import COM.velvivia.util.VelviViaSystem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Buffered input stream with mark/reset support that can edit and echo
 * keyboard input line by line, or pass bytes through unchanged in "raw" mode. */
public class CookedInputStream extends FilterInputStream implements Cookable
{
//=============================================================================
// PROTECTED SECTION
//=============================================================================

protected byte[] buf;
protected int pos, markpos, count, marklimit;
/**
 * Characters typed on the current line. Backspace can erase only these, and a line end resets the
 * count to 0.
 */
protected int num_line_chars;
protected OutputStream echo_stream;

//=============================================================================
// PRIVATE SECTION
//=============================================================================

private static final byte BS=8;
private static final byte LF=10;
private static final byte CR=13;
private static final byte SPC=32;
private static final byte DEL=127;
/**
 * Line ends are stored as this platform separator, and refill writes at most its first two bytes.
 */
private static final byte nl_bytes[] = System.getProperty("line.separator").getBytes();

private boolean raw = false;
private boolean echo = true;
/**
 * Set after a CR so that an LF right after it is dropped and CR LF counts as one line end.
 */
private boolean cr_read = false;

/** Creates a stream with an initial buffer size of 2048 bytes.
@param in input stream for the buffer to read from
@param echo output stream for the buffer to echo to, or null for no echo */
public CookedInputStream(InputStream in,OutputStream echo) {
        this(in,2*1024,echo);
}

/** Creates a stream with the given initial buffer size.
@param in input stream for the buffer to read from
@param size initial buffer size
@param echo output stream for the buffer to echo to, or null for no echo */
public CookedInputStream(InputStream in,int size,OutputStream echo) {
    super(in);
    buf = new byte[size];
    markpos = -1;
    pos = 0;
    count = 0;
    num_line_chars=0;
    // A null echo stream turns echo off.
    if (echo == null)
        this.echo=false;
    else
        echo_stream=echo;
}

/** Reads a byte. */
public synchronized int read() throws IOException {
    if (count <= pos &&
        !refill())
        return -1;     // EOF
    return ((int) buf[pos++] & 0xff);
}

/** Reads a block of bytes into an array.
 * @param b byte array to read into
 * @param off offset of the array to begin at
 * @param len length of bytes to read
 * @return The number of bytes actually read, or -1 on EOF */
public synchronized int read(byte b[], int off, int len)
    throws IOException
{ 
    if ((b.length==0)||(len==0))
        return 0;
    if ((b.length < off+len) || (off < 0) || (len < 0))
        throw new IndexOutOfBoundsException();
    // At most one refill happens per call, so a read returns no more than the buffered data, which
    // in cooked mode is at most one line.
    int av = count - pos;
    if (av <= 0) {
        if (!refill()) return -1;
        av = count - pos;
    }
    if (len <= av) {
        VelviViaSystem.arraycopyB(buf, pos, b, off, len);
        pos += len;
        return len;
    }
    else {
        VelviViaSystem.arraycopyB(buf, pos, b, off, av);
        pos += av;
        return av;
    }
}

/** Skips n bytes of input
@param n number of bytes to skip
@return number of bytes actually skipped */
public synchronized long skip(long n) throws IOException {
    if (n <= 0)
        return 0;
    int av = count - pos;
    if (av <= 0) {
        if (!refill())
            return 0;
        av = count - pos;
    }
    // n is at most av here, so adding it to the int position cannot overflow.
    if (n <= av) {
        pos += n;
        return n;
    }
    pos += av;
    return av;
}

/** Returns number of bytes available in buffer.
@return number of bytes available in buffer.*/
public synchronized int available()
{
    // Counts buffered bytes only, not bytes still waiting in the underlying stream.
    return (count - pos);
}

/** Mark the current position in the stream.
 * Up to marklimit bytes can be read after the mark before reset
 * may no longer return to it.
 * @param marklimit max number of bytes to read from stream till reset */
public synchronized void mark(int marklimit) {
    markpos = pos;
    this.marklimit = marklimit;
}

/** Reset the stream to the most recent mark.
@exception IOException If no valid position has been marked */
public synchronized void reset() throws IOException {
    // refill drops the mark once more than marklimit bytes have been read past it, and reset then
    // throws.
    if (markpos < 0)
        throw new IOException();
    pos = markpos;
}

/** Returns true, since the mark/reset functions are supported.
@return true */
public boolean markSupported() { return true; }

/** Toggles the "raw" state of the stream.
@param b true indicates stream should be in "raw" state*/
public void setRaw(boolean b) { raw=b; }

/** Returns whether the stream is in the "raw" state.
@return whether the stream is in the "raw" state.*/
public boolean getRaw() { return(raw); }

/** Sets whether stream echos input received from the wire.
@param b true indicates the stream should echo input received from wire. */
public void setEcho(boolean b) { echo=b; }

/** Returns whether the stream is echoing.
@return whether the stream is echoing.*/
public boolean getEcho() { return(echo); }

//////////////////////////////////////////////////////////////////////////////
//  P R I V A T E //
///////////////////

private boolean refill() throws IOException {
    // Move pos to start, or grow buffer if we need more room for mark.
    if (markpos < 0)
        pos = 0;
    else if (markpos + marklimit < pos) {
        markpos = -1;
        pos = 0;
    }
    else {
        // Keeps the bytes from markpos on. The buffer doubles when markpos+marklimit would not
        // fit; otherwise the bytes slide down to index 0. For example, markpos 100 and pos 150
        // become markpos 0 and pos 50.
        if (buf.length <= markpos + marklimit) {
            byte newbuf[] = new byte[buf.length * 2];
            VelviViaSystem.arraycopyB(buf, markpos, newbuf, 0, count - markpos);
            buf = newbuf; 
        }
        else if (markpos != 0)
            VelviViaSystem.arraycopyB(buf, markpos, buf, 0, count - markpos);
        pos -= markpos;
        markpos = 0;
    }
    count = pos;
    
    for (int in_byte;count<buf.length-1;) {// keep a spare slot so a two-byte line separator fits
        in_byte = in.read();
        if (in_byte == -1) return count > pos;
        // Backspace and DEL are edits only in cooked mode. Raw mode stores them as data.
        if (((in_byte != BS) && (in_byte != DEL)) || raw) {
            if ((cr_read && (in_byte == LF)) && (!raw)) {
                cr_read = false;
                continue;
            }
            // Raw mode returns after every single byte so callers see input as it arrives.
            if (raw) {              // we're done raw
                buf[count++] = (byte)in_byte;
                if (echo) echo_stream.write(in_byte & 0xff);
                break;
            }
            cr_read = (in_byte == CR);
            if (cr_read || (in_byte == LF)) {
                // Both CR and LF are stored as the platform separator, but the echo is always CR
                // LF.
                buf[count++] = nl_bytes[0];
                if (nl_bytes.length > 1)
                    buf[count++] = nl_bytes[1];
                if (echo) {       
                    echo_stream.write(CR);
                    echo_stream.write(LF);
                }
                num_line_chars = 0;
                // Stopping at a line end hands cooked input to readers one line at a time. A
                // buffer that fills first hands over a partial line.
                break;
            }
            buf[count++] = (byte)in_byte;
            num_line_chars++;
            if (echo) echo_stream.write(in_byte & 0xff);
        }
        else {
            // Backspace on an empty line, or over bytes already handed out, is ignored. Otherwise
            // BS SPC BS erases the character on the terminal, and the stored byte is dropped.
            if ((num_line_chars > 0) && (count > pos)) {
                if (echo) {
                    echo_stream.write(BS);
                    echo_stream.write(SPC);
                    echo_stream.write(BS);
                }
                num_line_chars--;
                count--;
            }
        }
    }
    return true;
}
}
