package COM.velvivia.www.protocols.jar;

import COM.velvivia.io.RomizedFile;
import COM.velvivia.util.VelviViaSystem;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

/**
A factory for JarFile objects.  Unlike JarFile, this class optionally creates the jar file from the contents of an URL.
The factory optionally caches opened jar files per URL through weak references, so the garbage collector may discard
unused files.  If the requested URL does not point to a "file" URL on a loop-back or local host, or to a "rom" URL, the
data referenced by the URL is read into an in-memory RomizedFile.
*/
class JarFileFactory
{
	/**
	 * Maps URL to a WeakReference to its JarFile. With weak keys and weak values, either side can
	 * be collected.
	 */
	private static WeakHashMap filez;
	static
	{
		filez = new WeakHashMap();
	}
	private JarFileFactory() {;}
	/**
	Finds or constructs a new jar file in optional cached mode.  The file can be preserved from the last factory call if it has
	been referenced by the same URL in tne past.
	@param _urlConnection the URL connection
	@param _cacheMode true if caching is permitted, false otherwise
	@return the new Jar File instance or a prior one associated with the same URL (caching)
	*/
	public static synchronized JarFile get(URLConnection _urlConnection, boolean _cacheMode) throws IOException
	{
		JarFile result = null;
		URL url = _urlConnection.getURL();
		if (_cacheMode)
		{
			WeakReference ref = (WeakReference)filez.get(url);
			if (ref != null)
			{
				result = (JarFile)ref.get();
			}
			if (result == null) // either new or expired
			{
				result = createJarFile(_urlConnection);
				filez.put(url, new WeakReference(result));
			}
		}
		else
		{
			result = createJarFile(_urlConnection);
		}
		return result;
	}
	/* ---------------------- internals -------------------- */
	/**
	Construct a new instance of class JarFile for the URL of the given connection.
	@param _urlConnection the URL connection
	@return the new Jar File instance
	*/
	private static JarFile createJarFile(URLConnection _urlConnection) throws IOException
	{
		URL url = _urlConnection.getURL();
		String protocol = url.getProtocol();
		JarFile jarFile = null;
		if("file".equals(protocol))
		{
			String host = url.getHost();
			if(host == null)
			{
				jarFile = new JarFile(url.getFile());
			}
			else
			{
				try
				{
					// An empty host resolves to the loopback address, so "file:/a.jar" is opened
					// locally.
					InetAddress address = InetAddress.getByName(host);
					if(address != null && (address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost())))
					{
						jarFile = new JarFileFromURL(url, url.getFile());
					}
				}
				catch(UnknownHostException e)
				{
					// A host that does not resolve falls through to reading the connection's
					// stream, as a non-local host does.
					;
				}
			}
		}
		else if ("rom".equals(protocol))
		{
			jarFile = new JarFileFromURL(url, RomizedFile.getRomizedFile(url.getFile()));
		}
		if(jarFile == null)
		{
			InputStream is = _urlConnection.getInputStream();
			byte[] array;
			// A length of -1 means unknown. Read in 1024-byte chunks until read returns 0 or less.
			int length = _urlConnection.getContentLength();
			if(length < 0)
			{
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				int read = is.read(buffer);
				while(read > 0)
				{
					byteOut.write(buffer, 0, read);
					read = is.read(buffer);
				}
				array = byteOut.toByteArray();
			}
			else
			{
				int offset = 0;
				array = new byte[length];
				// One read may return fewer than length bytes, and the header may understate the
				// size. Probing one more byte decides which.
				int read = is.read(array);
				if(read < 0)
				{
					// A stream with no data yields an empty array.
					array = new byte[0];				
				}
				else
				{
					int b = -1;
					try
					{
						b = is.read();
					}
					catch(EOFException eofe)
					{
						;
					}						
					if(b >= 0) // more data follows, collect the rest
					{
						ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2 * read);
						byteOut.write(array, 0, read);
						byteOut.write(b);
						read = is.read(array);
						while(read > 0)
						{
							byteOut.write(array, 0, read);
							read = is.read(array);
						}
						array = byteOut.toByteArray(); 			
					}
					else if(read < array.length)
					{
						// Fewer bytes than announced and nothing more follows, so trim to what was
						// read.
						byte[] tmp = new byte[read];
						VelviViaSystem.arraycopyB(array, offset, tmp, offset, read);
						array = tmp;
					}
				}
			}
			is.close();
			// Data that is not local is held entirely in memory, named by the URL's file part.
			jarFile = new JarFileFromURL(url, new RomizedFile(array, url.getFile()));
		}
        return jarFile;
	}
	/**
	A Jar File that keeps the URL it was created from until it is closed.
	*/
	private static class JarFileFromURL extends JarFile {
    	private URL url;

    	public JarFileFromURL(URL _url, File _file) throws IOException
    	{
			super(_file);
			url = _url;
		}
		public JarFileFromURL(URL _url, String _name) throws IOException
		{
			super(_name);
			url = _url;
		}
		public void close() throws IOException
		{
			url = null;
			super.close();
		}
    }
}
