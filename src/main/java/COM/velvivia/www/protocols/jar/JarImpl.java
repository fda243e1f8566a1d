package COM.velvivia.www.protocols.jar;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownServiceException;
import java.security.Permission;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
A URL connection to a JAR file or an entry in a JAR file.  The JAR file is obtained through JarFileFactory from a
connection to the JAR file URL.
*/
public class JarImpl extends JarURLConnection
{
	/**
	 * Initialized after super(_url) has parsed the URL. It is null when the URL names the JAR file
	 * itself rather than an entry.
	 */
	public String entryName = getEntryName();
	protected JarFile the_file;
	/**
	@param _url the URL to open
	*/
	protected JarImpl(URL _url) throws MalformedURLException
	{
		super(_url);
	}
	/**
	Establish the URL connection.
	*/
	public void connect() throws IOException
	{
		synchronized (this)
		{
			if (connected)
				return;
			jarFileURLConnection = getJarFileURL().openConnection();
			jarFileURLConnection.setConnectTimeout(getConnectTimeout()); // pass on this connection's timeouts
			jarFileURLConnection.setReadTimeout(getReadTimeout());
			// The cache flag is read only here, so setUseCaches after connecting has no effect.
			the_file = JarFileFactory.get(jarFileURLConnection, getUseCaches());
			// Must precede getJarEntry(), which calls getJarFile() and so connect(). The reentrant
			// lock and this flag end the recursion. After a missing entry, a later connect()
			// returns without throwing.
			connected = true;

			if (entryName != null && getJarEntry() == null)
			{
				// fail early when the requested entry is missing
				throw new FileNotFoundException("JAR entry " + entryName
					+ " not found in " + the_file.getName());
			}
		}
	}
	/**
	@return the JAR file associated with the connection.
	*/
	public JarFile getJarFile() throws IOException
	{
		synchronized (this)
		{
			if (!connected)
			{
				connect();
			}
			return the_file;
		}
	}
	/**
	@param _name the name of the header field
	@return the value of the header field or null if the header field does not exist or the connection could not be opened.
	*/
	public String getHeaderField(String _name)
	{
		synchronized (this)
		{
			if (!connected)
			{
				try
				{
					connect();
				}
				catch(IOException e)
				{
					// A failed connection is reported as an absent header.
					return null;
				}
			}
			// An entry's length is its own, not the JAR file's.
			if (entryName != null && "content-length".equalsIgnoreCase(_name))
				return the_file.getJarEntry(entryName) == null ? null
					: String.valueOf(the_file.getJarEntry(entryName).getSize());
			return jarFileURLConnection.getHeaderField(_name);
		}
	}
	/**
	@return the content-type of the connection as "x-java/jar"
	*/
	public String getContentType()
	{
		// The same type is returned for the JAR and for any entry in it.
		return "x-java/jar";
	}
	/**
	Opens (if necessary) and returns an input stream for reading the JAR file entry denoted by this URLConnection.
	@return InputStream - An InputStream for reading from the JAR file entry.
	*/
	public InputStream getInputStream() throws IOException
	{
		synchronized (this)
		{
			if (!connected)
				connect();
		}

		if (entryName == null)
			throw new IOException("no entry name specified");
		JarEntry entry = the_file.getJarEntry(entryName);
		if (entry == null)
			throw new FileNotFoundException("JAR entry " + entryName
				+ " not found in " + the_file.getName());
		return the_file.getInputStream(entry);
	}
	/**
	Output is not supported.
	@throws UnknownServiceException always
	*/
	public OutputStream getOutputStream() throws IOException
	{
		throw new UnknownServiceException("protocol doesn't support output");
	}
	/**
	@return the permission of a connection to the JAR file URL.
	*/
	public Permission getPermission() throws IOException
	{
		// Opens a fresh connection to the JAR file URL on each call.
		return getJarFileURL().openConnection().getPermission();
	}
	/**
	Configure whether this connection may use cached JAR files.
	@param usecaches a boolean indicating whether or not to allow caching
	*/
	public void setUseCaches(boolean usecaches)
	{
		useCaches = usecaches;
	}
}
