/*
 * Concatenates input streams. in is the current stream; when it reports end, nextStream closes it
 * and takes the next one from the enumeration, until none remain and in becomes null.
 */
package java.io;

import java.util.Enumeration;
import java.util.Vector;

public class SequenceInputStream extends InputStream
  {
  private Enumeration<? extends InputStream> streams;
  private InputStream in;
  private boolean      closed;

  public SequenceInputStream(Enumeration<? extends InputStream> streams) {
    this.streams = streams;

    if (streams.hasMoreElements())
      in = streams.nextElement();
    }

  /**
   * The first stream becomes current at once, and the second is queued as the enumeration's only
   * element.
   */
  public SequenceInputStream(InputStream s, InputStream s1) {
    Vector<InputStream> v = new Vector<InputStream> (1);
    v.addElement(s1);
    streams = v.elements();
    in = s;
    }

  public int available() throws IOException {
    return (in == null)? 0: in.available();
    }

  public int read() throws IOException {
    for (; in != null;) {
      int c = in.read();
      if (c != -1)
        return c;
      else nextStream();
      }
    return -1;
    }

  /**
   * Keeps reading across stream boundaries until len bytes are filled or every stream ends. Only a
   * call that gets no bytes returns -1, and that call also sets closed so later calls return -1 at
   * once.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    if (streams == null || closed)
      return -1;
    if (((b.length - off) < len) || (off < 0) || (len < 0))
      throw new IndexOutOfBoundsException();
    else if (b.length == 0 || len == 0)
      return 0;

    int i = 0;
    for (int bytesRead; (in != null) && (i != len); ) {
      bytesRead = in.read(b, off + i, len - i);
      if (bytesRead == -1)
        nextStream();
      else
        i += bytesRead;
      }
    int bytesRead = (i != 0)? i: -1;
    if (i == 0)
      closed = true;
    return bytesRead;
    }

  /**
   * Closes each remaining stream in order. Clearing streams makes read(byte[],int,int) return -1
   * afterwards.
   */
  public void close() throws IOException {
    for (; in != null;)
      nextStream();
    streams = null;
    }

  private void nextStream() throws IOException {
    if (in != null)
      in.close();
    in = (streams.hasMoreElements())?
                (InputStream)streams.nextElement(): null;
    }
  };
