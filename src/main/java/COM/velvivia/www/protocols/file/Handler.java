/*
 * Opens file URLs. A URL with no host or a loopback host is read locally through FileImpl, while
 * any other host is reached by sending the same path, port and fragment as an ftp URL. Before the
 * standard parsing runs, backslashes in the URL are turned into forward slashes.
 */
package COM.velvivia.www.protocols.file;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler{
	protected URLConnection openConnection(URL u) throws IOException{
		String host=u.getHost();
		if (host==null || host.length()==0
				|| InetAddress.getByName(host).isLoopbackAddress()){
			return new FileImpl(u);
		}else{
			// remote hosts are served over ftp
			String file=u.getFile();
			String ref=u.getRef();
			// The fragment is reattached after "#" so that it carries over to the ftp URL.
			String filePlusRef=(ref==null)?file:file+"#"+ref;
			URL ftpURL=new URL("ftp",u.getHost(),u.getPort(),filePlusRef);
			return ftpURL.openConnection();
		}
	}
	protected void parseURL(URL u,String spec,int start,int limit){
		// Only the text between start and limit is rewritten, so "file:C:\a\b.txt" is parsed as
		// "file:C:/a/b.txt".
		spec=spec.substring(0,start)
				+spec.substring(start,limit).replace('\\','/')
				+spec.substring(limit);
		super.parseURL(u,spec,start,limit);
	}
}
