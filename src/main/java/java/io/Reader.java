/*
 * Base for character readers: subclasses supply read(char[],int,int) and close, and the other
 * read, skip and CharBuffer methods are built on that one call. The lock object, this by default,
 * is what skip synchronizes on. mark, reset and ready are unsupported by default.
 */
package java.io;

import java.nio.CharBuffer;

public abstract class Reader implements Readable, Closeable
  {
  /**
   * Skip buffer reused across calls and grown as needed, up to 8192 chars.
   */
  private char[] buf;
  protected Object lock;

  protected Reader() {
    lock = this;
    }

  protected Reader(Object lock) {
    if( lock == null) throw new NullPointerException();
    this.lock = lock;
    }

  public int read() throws IOException {
    char[] buf = new char[1];
    if (read(buf, 0, 1) == -1)
      return -1;
    return buf[0];
    }

  public int read(char[] cbuf) throws IOException {
    return read(cbuf,0, cbuf.length);
    }

  abstract public int read(char[] cbuf, int offset, int length) throws IOException;

  public long skip(long n) throws IOException {
  	long skipped, total = 0;
	int nRead = 0;
  	synchronized(lock) {
	    if ( n < 0l)
  	    throw new IllegalArgumentException("skip value is negative");

	    if ( n == 0l) return 0l;
	    // Example: skip(10000) reads up to 8192 chars, then at most 1808. It stops early at EOF
	    // and returns the count actually skipped.
	    int toBeRead = (int)((n > 8192l)? 8192l: n);
	    if ((buf == null) || (buf.length < toBeRead))
	      buf = new char[toBeRead];

	    for (skipped = 0l; (skipped < n) && ((nRead = read(buf, 0, (int)Math.min(toBeRead, n - skipped))) != -1);)
	      skipped += nRead;

	    return skipped;
	    }
    }

  public boolean ready() throws IOException {
    return false;
	}
  
  public boolean markSupported() {
    return false;
  }

  public void mark(int readAheadLimit) throws IOException {
    throw new IOException();
	}

  public void reset() throws IOException {
    throw new IOException();
	}

 abstract public void close() throws IOException;

 public int read(CharBuffer target) throws IOException {
 	// Reads through a temporary array and puts only the chars actually read; -1 at end puts
 	// nothing.
 	int len = target.remaining();
	char[] cs = new char[len];
	int n = read(cs, 0, len);
	if (n > 0) target.put(cs, 0, n);
	return n;
 	}
 }
