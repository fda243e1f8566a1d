/*
 * Read-only, in-memory File whose bytes sit in a byte array under a name; every path method
 * returns that name, and write, rename, delete and directory calls report failure without touching
 * disk. A static registry holds all such files for lookup by name, for building CLASSPATH entries
 * and for main, which prints each archive's entries. toURL builds jar:rom: URLs whose handler is
 * tied to this instance, so connections read its bytes rather than a disk file.
 */
package COM.velvivia.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public final class RomizedFile extends File
{
	/**
	 * Whole file body; length() reports its size and URL connections read it through
	 * getContents().
	 */
	private byte[] _contents;
	String _name;
	private static final long serialVersionUID = 8200990564478056785L;
	/**
	 * Shared by every instance, so all report the same lastModified value.
	 */
	private static long _creation_time;
	/**
	 * Registry searched by getRomizedFile and returned by getAllFiles; main treats null or empty
	 * as no archive.
	 */
	private static RomizedFile[] _rom_files;
 
	public RomizedFile(byte[] contents, String filename)
	{
		super(filename);
		_name = filename;
		_contents = contents;
	}


	//  N O   W R I T E   M E T H O D S

	public String getName()
	{
		return _name;
	}


	public String getPath()
	{
		return _name; 	
	}


	public String getAbsolutePath()
	{
		return _name; 	
	}


	public File getAbsoluteFile()
	{
		return this;
	}


	public String getCanonicalPath()
	{
		return _name;
	}


	public int compareTo(RomizedFile file)
	{
		// Orders by name, so "a.jar" sorts before "b.jar".
		return _name.compareTo(file._name);
	}

	public int compareTo(File file)
	{
		// Any File that is not a RomizedFile makes this cast throw ClassCastException.
		return compareTo((RomizedFile)file);
	}


	public boolean setReadOnly()
	{
		// Reports success because the file can never be written anyway.
		return true;
	}


	public boolean isHidden()
	{
		return false;
	}

	public boolean setLastModified(long time)
	{
		return false;
	}



	public void deleteOnExit()
	{
	}


	public boolean createNewFile()
	{
		return false;
	}


	public String getParent()
	{
		return null;
	}


	public File getParentFile()
	{
		return null;
	}


	public boolean exists()
	{
		return true;
	}


	public boolean canWrite()
	{
		return false;
	}


	public boolean canRead()
	{
		return true; 	
	}


	public boolean isFile()
	{
		return true; 	
	}


	public boolean isDirectory()
	{
		return false; 	
	}


	public boolean isAbsolute()
	{
		return true; 	
	}


	public long lastModified()
	{
		// Same timestamp for every romized file.
		return _creation_time; 	
	}


	public long length()
	{
		return _contents.length; 	
	}


	public boolean mkdir()
	{
		return false; 	
	}


	public boolean renameTo(File destFile)
	{
		return false;
	}


	public boolean mkdirs()
	{
		return false;
	}


	public String[] list()
	{
		// null is the File convention for a path that is not a directory.
		return null;
	}


	public File[] listFiles()
	{
		return null;
	}


	public File[] listFiles(FilenameFilter filefilter)
	{
		return null;
	}


	public File[] listFiles(FileFilter filefilter)
	{
		return null;
	}



	public boolean delete()
	{
		return false; 	
	}


	public URL toURL() throws MalformedURLException
	{
		RomizedFileURLStreamHandler handler = new RomizedFileURLStreamHandler(this);
		// Passing the handler sends openConnection to a RomizedFileURLConnection on this file;
		// nothing after "!/" names the archive itself.
		return new URL(null, "jar:rom:" + _name + "!/", handler);
	}


	public URL toURL(String entryName) throws MalformedURLException
	{
		RomizedFileURLStreamHandler handler = new RomizedFileURLStreamHandler(this);
		// The entry follows "!/": name lib.jar with entry a/B.class gives
		// jar:rom:lib.jar!/a/B.class.
		return new URL(null, "jar:rom:" + _name + "!/" + entryName, handler);
	}


	public int hashCode()
	{
		// Built from the name only; distinct instances with the same name hash alike, which
		// identity equals permits.
		return _name.hashCode() ^ 0x00012d591;
	}

	// Only identity counts as equal
	public boolean equals(Object anObject)
	{
		if (this == anObject) return true;
		return false;
	}

	public String toString()
	{
		return _name;
	}






	//  C O N T E N T   M A N A G E M E N T
	static public RomizedFile getRomizedFile(String filename)
	{
		// Linear search on exact name; the first match wins and null means none.
		for (int i=0; i < _rom_files.length; i++)
		{
			if (_rom_files[i]._name.equals(filename))
				return _rom_files[i];
		}

		return null;
	}




	static public RomizedFile[] getAllFiles()
	{
		// Returns the registry array itself, so callers share its entries.
		return _rom_files;
	}


	static public void main(String[] arguments)
	{
		if ((_rom_files == null) || (_rom_files.length == 0))
		{
			System.out.println("No Resource Archive present");
			return;
		}

		System.out.println("PERC Image Resource Archive contents");
		System.out.println("------------------------------------");

		for (int i=0; i < _rom_files.length; i++)
		{

			try {
				JarFile jar_file = null;

				try
				{
					// Opening as a jar reads this file; one that is not a valid archive is printed
					// by name only.
					jar_file = new JarFile(_rom_files[i]);
				}
				catch (Exception e)
				{
					System.out.println(_rom_files[i]);
					System.out.println();
					continue;
				}

				System.out.println(_rom_files[i]+":");

				Enumeration all_entries = jar_file.entries();
				while (all_entries.hasMoreElements())
				{
					ZipEntry ze = (ZipEntry)all_entries.nextElement();
					System.out.println("  "+ze.getName());
				}
			}

			catch (Exception e)
			{
				// A failure while listing entries is reported and the loop goes on to the next
				// file.
				System.out.println("Caught exception while processing: "+_rom_files[i]);
			}

			System.out.println();
		}
	}


	byte[] getContents()
	{
		// Returned without copying, so readers see the live contents.
		return _contents;
	}
}
