/*
 * Resolves rom: URLs, and jar: URLs whose path starts with rom:, to a ROMized file looked up by
 * name, and wraps it in a RomizedFileURLConnection; a name with no ROMized file fails with
 * IOException.
 */
package COM.velvivia.www.protocols.rom;

import COM.velvivia.io.RomizedFile;
import COM.velvivia.io.RomizedFileURLConnection;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler
  extends URLStreamHandler
{
  @Override
protected URLConnection openConnection(URL u)
    throws IOException
  {
    String file = u.getFile();
    if ("jar".equalsIgnoreCase(u.getProtocol()))
    {
      String path = u.getPath();
      /* Strip off any directories indicated in a jar url; if the jar url
       * indicates a rom: archive, we only want it. 
       */
      if ("rom:".regionMatches(true,0,path,0,4))
      {
        // For path "rom:lib.jar!/a/B.class", index is 11 and file becomes "lib.jar"; with no "!/"
        // everything after "rom:" is used.
        int index = path.indexOf("!/");
        file = path.substring(4,(index < 0)? path.length(): index);
      }
    }
    RomizedFile rf = RomizedFile.getRomizedFile(file);
    if (rf == null)
      throw new IOException("no ROMized file named '"+file+"' found");
    // The connection is a JarURLConnection, which takes the jar form of a rom: URL.
    return new RomizedFileURLConnection(rf, "jar".equalsIgnoreCase(u.getProtocol()) ? u : rf.toURL());
  }
}
