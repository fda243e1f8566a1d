/*
 * Every lookup reports absence (length -1, and null for the stream, URL and manifest), and
 * subclasses override these to serve real entries. The two-argument getURL calls the one-argument
 * form, so overriding getURL(String) alone covers both.
 */
package COM.velvivia.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * One entry of a class path searched by the class loaders. This plain item
 * holds nothing: it stands for a path entry that is not an archive, so every
 * lookup misses. ZipFileItem serves the entries of a zip or jar archive.
 */
public class ClasspathItem
{
	/** The length of the named resource, or -1 when this item has none. */
	public long getLength(String name)
	{
		return -1;
	}

	/** A stream of the named resource, or null when this item has none. */
	public InputStream getInputStream(String name) throws IOException
	{
		return null;
	}

	/** This item's manifest, or null. */
	public Manifest getManifest()
	{
		return null;
	}

	/** A URL of the named resource, or null when this item has none. */
	public URL getURL(String name)
	{
		return null;
	}

	/**
	 * A URL of the resource, given by its '/' name and by its name with the
	 * platform's separator; an archive looks up the '/' name.
	 */
	public URL getURL(String name, String sep_name)
	{
		return getURL(name);
	}
}
