/*
 * Exposes a TelnetdImpl as an OutputStream, passing each write to the server's write; closing
 * closes the server, which the input stream's close also does.
 */
package COM.velvivia.www.protocols.telnetd;

import java.io.IOException;
import java.io.OutputStream;

class TelnetDOutputStream
  extends OutputStream
{
  byte[] one_byte_array;
  TelnetdImpl server;
  boolean connected;
  TelnetDOutputStream(TelnetdImpl server)
    {
      super();
      one_byte_array = new byte[1];
      connected = true;
      this.server = server;
    }
  
  @Override
public void write(int b)
    throws IOException
    {
      if (!connected)
        throw new IOException("Cannot write to a closed stream");
      // The cast keeps only the low eight bits, so 0x141 is sent as 0x41.
      one_byte_array[0] = (byte)b;
      server.write(one_byte_array,0,1);
    }

  @Override
public void write(byte b[], int offset, int length)
    throws IOException
    {
      if (!connected)
        throw new IOException("Cannot write to a closed stream");
      if (((b.length - offset) < length) || (offset < 0) || (length < 0))
        throw new IndexOutOfBoundsException();
      server.write(b,offset,length);
    }

  @Override
public synchronized void close()
    throws IOException
    {
      // Only the first close reaches the server; any later write throws IOException.
      if (connected)
      {
        server.close();
        connected = false;
      }
    }
}
