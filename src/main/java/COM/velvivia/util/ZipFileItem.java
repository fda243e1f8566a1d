/*
 * Looks up class path resources in one open jar. Each name has its backslashes turned into '/'
 * before the entry lookup, and an absent entry gives -1 or null rather than an exception.
 */
package COM.velvivia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A class path entry served by an open zip or jar archive. Names may use the
 * platform's separator; archive entries use '/'.
 */
public class ZipFileItem extends ClasspathItem
{
	protected JarFile jar_file;

	public ZipFileItem(JarFile jar)
	{
		jar_file = jar;
	}

	private ZipEntry entry(String name)
	{
		return jar_file.getEntry(name.replace('\\', '/'));
	}

	public long getLength(String name)
	{
		ZipEntry e = entry(name);
		// -1 marks an absent entry, and ZipEntry.getSize also gives -1 when the size isn't
		// recorded.
		return e == null ? -1 : e.getSize();
	}

	public InputStream getInputStream(String name) throws IOException
	{
		ZipEntry e = entry(name);
		return e == null ? null : jar_file.getInputStream(e);
	}

	public Manifest getManifest()
	{
		try
		{
			return jar_file.getManifest();
		}
		catch (IOException e)
		{
			// A manifest that can't be read counts as none.
			return null;
		}
	}

	/** A jar: URL of the entry, such as "jar:file:/lib/a.jar!/a/B.class", or null if absent. */
	public URL getURL(String name)
	{
		if (entry(name) == null)
			return null;
		try
		{
			// The archive's file name becomes a file: URL, and the entry name after '!/' uses '/'
			// just as the lookup does.
			return new URL("jar:" + new File(jar_file.getName()).toURL() + "!/" + name.replace('\\', '/'));
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}
}
