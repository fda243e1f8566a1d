package COM.velvivia.io;

import COM.velvivia.www.protocols.jar.JarImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.UnknownServiceException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class RomizedFileURLConnection extends JarImpl
{
	RomizedFile _file;

	/**
	 * @param url The url to connect to
	 */
	public RomizedFileURLConnection(RomizedFile file, URL url) throws IOException
	{
		super(url);

		_file = file;
	}
	/**
	 * Opens the connection to the jar file.
	 */
	public void connect() throws IOException
	{
		connected = true;
		the_file = new JarFile(_file);
	}


	/**
	 * Returns an InputStream to the entry to which the url points, if it names one.
	 * Otherwise this method returns an InputStream from which the whole archive
	 * can be read. Returns null on I/O errors.
	 *
	 */
	public InputStream getInputStream() throws IOException
	{
		try
		{
			// A null entry name means the URL ends at "!/", so the whole archive's bytes are
			// returned.
			if (entryName != null)
			{
				JarEntry jentry = getJarEntry();
				// Each call opens a fresh JarFile and replaces the_file.
				the_file = new JarFile(_file);
				return the_file.getInputStream(jentry);
			}
			else
			{
				return new RomizedFileInputStream(_file.getContents()); 
			}
		}
		catch (IOException iex)
		{
			// I/O failures return null rather than throwing, so callers must check for null.
			return null;
		}
	}

	/**
	 * ROM files support no output
	 *
	 */
	public OutputStream getOutputStream()
		throws IOException
	{
		throw new UnknownServiceException("Cannot write to ROM files");
	}

	/**
	 * Returns the same stream as getInputStream().
	 */
	public Object getContent()	throws IOException
	{
		return getInputStream();
	}

	/**
	 * Returns the same stream as getInputStream().
	 */
	public Object getContent(Class[] classes) throws IOException
	{
		return getInputStream();
	}
}
