/*
 * Serves telnetd: URLs by handing each connection a TelnetdImpl over one listening socket owned by
 * this handler.
 */
package COM.velvivia.www.protocols.telnetd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler
  extends URLStreamHandler
{
  private ServerSocket ss;
  static final int DEFAULT_TELNET_PORT = 23;

  @Override
protected URLConnection openConnection(URL u)
    throws IOException
  {
    // The socket is bound only on the first call; later URLs reuse it whatever host or port they
    // name.
    if (ss == null)
    {
      int port = u.getPort();
      // A port of -1 means the URL gave none, so 23 is used.
      if (port == -1)
        port = DEFAULT_TELNET_PORT;
      String host = u.getHost();
      if (host == null || host.equals(""))
        ss = new ServerSocket(port);
      else
        ss = new ServerSocket(port,50,InetAddress.getByName(host));
    }
    return new TelnetdImpl(u,ss);
  }

  @Override
protected int getDefaultPort()
  {
    return DEFAULT_TELNET_PORT;
  }
}
