/*
 * Classpath entry backed by a romized jar or zip, opened as a JarFile when constructed; it answers
 * read permissions and resource URLs from the file's name.
 */
package COM.velvivia.io;

import COM.velvivia.util.ClasspathItem;
import COM.velvivia.util.ZipFileItem;

import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

public class RomizedZipFileItem extends ZipFileItem
{
	private RomizedFile file;

	public RomizedZipFileItem(RomizedFile jar) throws IOException
	{
		super(new JarFile(jar));
		this.file = jar;
	}

	public Permission getReadPermission()
	{
		return new FilePermission(file.getPath(), "read");
	}

	public URL getURL(String resource_name)
	{
		// Backslashes become forward slashes so names like a\B.class match jar entries; null when
		// the entry is absent.
		if (jar_file.getJarEntry(resource_name.replace('\\', '/')) == null)
			return null;
		try
		{
			return file.toURL(resource_name.replace('\\', '/'));
		}
		catch (MalformedURLException mfex)
		{
			return null;
		}
	}

	public File getFile()
	{
		return file;
	}

	/**
	 * Builds CLASSPATH entries for the romized files; files that are not
	 * zip or jar archives get a plain ClasspathItem.
	 */
	public static List getROMClassPath()
	{
		RomizedFile[] rom_files = RomizedFile.getAllFiles();

		// With no registry the result is null, not an empty list.
		if (rom_files == null)
			return null;

		List classPath = new ArrayList(rom_files.length);

		for (int i=0; i < rom_files.length; i++)
		{
			try {
				// The suffix test ignores case, so LIB.JAR counts as an archive.
				String name = rom_files[i].getName().toLowerCase();
				if (name.endsWith(".zip") || name.endsWith(".jar"))
				{
					classPath.add(new RomizedZipFileItem(rom_files[i]));
				}
				else
				{
					// Non-archives still get an item, keeping one entry per romized file in the
					// same order.
					classPath.add(new ClasspathItem());
				}
			} catch (Exception e)
			{
				// A file that fails to open as a jar also gets a plain item.
				classPath.add(new ClasspathItem());
			}
		}

		return classPath;
	}



}
