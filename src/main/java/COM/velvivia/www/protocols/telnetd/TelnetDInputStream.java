/*
 * Exposes a TelnetdImpl as an InputStream: every read is passed to the server's read, and closing
 * this stream closes the server.
 */
package COM.velvivia.www.protocols.telnetd;

import java.io.IOException;
import java.io.InputStream;

class TelnetDInputStream
  extends InputStream
{
  byte[] one_byte_array;
  TelnetdImpl server;
  boolean connected;

  TelnetDInputStream(TelnetdImpl server)
    {
      super();
      one_byte_array = new byte[1];
      this.connected = true;
      this.server = server;
    }

  @Override
public int read()
    throws IOException
    {
      if (!connected)
        throw new IOException("Cannot read from a closed stream");
      int length = server.read(one_byte_array,0,1);
      // Masks the byte to 0..255 so a data byte can't be mistaken for -1; a server result of zero
      // or less is reported as end of stream.
      return (length>0)? one_byte_array[0]&0xff: -1;
    }

  @Override
public int read(byte b[], int offset, int length)
    throws IOException
    {
      if (!connected)
        throw new IOException("Cannot read from a closed stream");
      if (((b.length - offset) < length) || (offset < 0) || (length < 0))
        throw new IndexOutOfBoundsException();
      return server.read(b,offset,length);
    }

  @Override
public synchronized void close()
    throws IOException
    {
      // The flag makes close idempotent, and any later read throws IOException.
      if (connected)
      {
        server.close();
        connected = false;
      }
    }

}
