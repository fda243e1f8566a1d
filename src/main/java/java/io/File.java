/*
 * File keeps one path string, normalized by the native trimPath when the object is built, and
 * hands file-system queries and changes to static native helpers keyed by that string. Reads and
 * writes first pass through checkRead or checkWrite, which consult the SecurityManager when one is
 * installed, while delete and deleteOnExit call checkDelete directly. Attribute queries decode the
 * bit mask from getAttributes using the EXISTS, IS_WRITEABLE, IS_READABLE, IS_DIR and IS_HIDDEN
 * flags. compareTo, equals and hashCode all fold case when isCaseSensitive reported false at class
 * load, so they agree. Static state holds the paths registered for deletion on exit, the cached
 * temporary directory and the temp-file name counter.
 */
package java.io;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

// Class File represents a file object.

public class File implements Serializable, Comparable<File> {

    public File(String path) 
	{
	    // A null path is rejected before trimPath sees it; the two-argument constructors check
	    // only the filename and treat a null parent as absent.
	    if (path == null) throw new NullPointerException();

	    // no need to check if the security manager
	    // allows it, we only compute the form
	      
	    this.path = trimPath(path, null);
	}

    /**
     * With a null dir_path only the filename is trimmed, so new File((String)null, "a") yields the
     * same path as new File("a").
     */
    public File(String dir_path, String filename) 
	{
	    if (filename == null) throw new NullPointerException();

	    // no need to check if the security manager
	    // allows it

	    this.path = (dir_path == null ?
			 trimPath(filename, null) :
			 trimPath(dir_path, filename));
	}

    public File(File dir, String filename) 
	{
	    if (filename == null) throw new NullPointerException();

	    // no need to check if the security manager
	    // allows it

	    this.path = (dir == null ?
			 trimPath(filename, null) :
			 trimPath(dir.path, filename));
	}

    public File(URI uri) 
	{
	    // check preconditions
	    String problem;
	    
	    // path is taken before validation so the empty-path check can use it; any failed check
	    // throws before trimPath runs.
	    path = uri.getPath();
	    if (!uri.isAbsolute())
		problem = "URI is not absolute";

	    else if (uri.isOpaque()) 
		problem = "URI is not hierarchical";

	    else if (!("file".equals(uri.getScheme())))
		problem = "URI scheme is not \"file\"";
	    
	    else if (uri.getAuthority() != null)
		problem = "URI has an authority component";

	    else if (uri.getFragment() != null)
		problem = "URI has a fragment component";

 	    else if (uri.getQuery() != null)
		problem = "URI has a query component";

	    else if (path == null || path.length()== 0)
		problem = "URI has an empty path component";

	    else problem = null;

	    if (problem != null)
		throw new IllegalArgumentException(problem);
	    
	    path = trimPath(path, null);
	}

    public String getName()
	{
	    return get_Name(path);
	}

    public String getPath()
	{
	    return path;
	}

    public String getAbsolutePath()
	{
	    return getAbsolutePathImpl(getPath());
	}

    public File getAbsoluteFile() 
	{
	    return new File(getAbsolutePath());
	}   

    public String getCanonicalPath() throws IOException {
	return getCanonicalPathImpl(getPath());
    }   

    public File getCanonicalFile() throws IOException 
	{
	    return new File(getCanonicalPath());
	}  

    public int compareTo(File other)
	{
	    String path = getPath();
	    String other_path = other.getPath();
	    // When case is not significant both paths are upper-cased first, so "A.txt" and "a.txt"
	    // compare as 0.
	    if (case_sensitive) return path.compareTo(other_path);
	    else return path.toUpperCase().compareTo(other_path.toUpperCase());
	}

    public boolean setReadOnly() 
	{
	    checkWrite();
	    return setReadOnly0(path);
	}

    public boolean isHidden() 
	{
	    checkRead();
	    return (getAttributes(path) & IS_HIDDEN) != 0;
	} 

    public boolean setLastModified(long time) 
	{
	    checkWrite();
	    if (time < 0)
		throw new IllegalArgumentException("Negative time");
	    return setLastModified(path, time);
	}  

    public void deleteOnExit() 
	{
	    SecurityManager security = System.getSecurityManager();
	    if (security != null) security.checkDelete(path);
	    
	    if (_delete_on_exit == null)
		_delete_on_exit = new Vector<>();
	    
	    _delete_on_exit.addElement(path);
	}

    public boolean createNewFile() throws IOException {
	checkWrite();
	return createFile(path);
    }

    public String getParent() 
	{
	    return get_Parent(path);
	}

    public File getParentFile() 
	{
	    String parent = getParent();
	    return (parent == null ? 
		    null : 
		    new File(parent));
	}

    public boolean exists() 
	{
	    checkRead();
	    // exists treats any nonzero attribute mask as present, whereas isFile also requires the
	    // EXISTS bit itself.
	    return getAttributes(path) != 0;
	}

    public boolean canWrite() 
	{	    
	    checkWrite();
	    return (getAttributes(path) & IS_WRITEABLE) != 0;
	}

    public boolean canRead() 
	{	    
	    checkRead();
	    return (getAttributes(path) & IS_READABLE) != 0;
	}

    public boolean isFile() 
	{
	    checkRead();
	    int attributes = getAttributes(path);
	    // A mask of 0x05 (EXISTS and IS_READABLE) gives true; 0x09 (EXISTS and IS_DIR) gives
	    // false.
	    return ((attributes & IS_DIR) == 0 
		    && (attributes & EXISTS) != 0);
	}

    public boolean isDirectory() 
	{	    
	    checkRead();
	    return (getAttributes(path) & IS_DIR) != 0;
	}

    public boolean isAbsolute() 
	{
	    return isAbsoluteFile(path);
	}

    public long lastModified() 
	{
	    checkRead();
	    // A zero mask means the path was not found, so 0 is returned without asking the native
	    // layer for a time.
	    if (getAttributes(path) == 0)
		return 0;
	    return getLastModified(path);
	}
    
    public long length() 
	{
	    checkRead();
	    return getLength(path);
	}

    public boolean mkdir()
	{	
	    checkWrite();
	    // The directory is created at the canonical form, built by making the path absolute and
	    // then passing it to expandPath.
	    return makeDirectory(getCanonicalPathImpl(path));
	}

    public boolean renameTo(File dest) 
	{
	    checkWrite();
	    dest.checkWrite();
	    return renameFile(path, dest.path);
	}

    /**
     * An existing path returns false at once; otherwise a single mkdir is tried, and only if that
     * fails is the parent chain built recursively before this directory is made at its canonical
     * path.
     */
    public boolean mkdirs()
	{
	    if (exists()) 
		return false;
	    if (mkdir())
		return true;
	    String parent = get_Parent(path);
	    if (parent == null) 
		return false;
	    // Example: with "a" missing, new File("a/b").mkdirs() fails its own mkdir, recurses into
	    // "a", which succeeds, and then creates a/b.
	    boolean ret_val = new File(parent).mkdirs();
	    
	    try 
		{
		    if (ret_val && makeDirectory(getCanonicalFile().path)) 
			return true;
		    else 
			return false;
		}
	    catch (IOException e) 
		{
		    // A failure to canonicalize the path is reported as false rather than propagated.
		    return false;
		}
	}    
 
    public String[] list() {    	
	checkRead();

	// return null if not a directory.
	if ((getAttributes(path) & IS_DIR) == 0) return null;

	try 
	    {
		// The directory is read at its canonical path; the "." and ".." entries are dropped, and
		// the FileList is closed before the names are copied out.
		FileList current_dir = new FileList(getCanonicalPathImpl(path));
		Vector vector = new Vector<>();
		String curr;
		while ((curr = current_dir.nextFile()) != null) 
		    if (!curr.equals(".") && !curr.equals("..")) 
			vector.addElement(curr);
		current_dir.close();
		
		String[] list = new String[vector.size()];
		vector.copyInto(list);
		return list;
	    }
	
	catch (IOException ioe) 
	    {
		// An IOException while listing gives null, the same result as for a path that is not a
		// directory.
		return null;
	    }	
    }

    public File[] listFiles()
	{
	    String[] list = list();
	    if (list == null) return null;
	    File[] farr = new File[list.length];
	    // Each name is joined to this File through the (File, String) constructor, so entries
	    // inherit this object's directory path.
	    for (int i = 0; i < list.length; i++)
		farr[i] = new File(this, list[i]);
	    return farr;
	}

    public File[] listFiles(FilenameFilter filter) 
	{
	    String[] list = list();
	    if (list == null) return null;
	    
	    int file_count = list.length;
	    Vector result = new Vector();
	    for (int i = 0; i < file_count; i++) {
		// A null filter accepts every name; the FileFilter variant below builds each File first
		// and passes that object instead of the name.
		if (filter == null || filter.accept(this, list[i]))
		    result.addElement(new File(this, list[i]));
	    }
	    
	    File[] arr = new File[result.size()];
	    result.copyInto(arr);
	    return arr;
	}
    
    public File[] listFiles(FileFilter filter)
	{
	    String[] list = list();
	    if (list == null) return null;
	    
	    int file_count = list.length;
	    Vector result = new Vector();
	    for (int i = 0; i < file_count; i++) {
		File file = new File(this, list[i]);
		if (filter == null || filter.accept(file))
		    result.addElement(file);
	    }
	    
	    File[] arr = new File[result.size()];
	    result.copyInto(arr);
	    return arr;
	}
    
    public String[] list(FilenameFilter filter) 
	{
	    String result[] = list();	
	    // With a null filter the unfiltered array from list() is returned unchanged.
	    if (result == null || filter == null)
		return result;
	    Vector vector = new Vector();	  
	    for (int i=0; i<result.length; i++) {
		if (filter.accept(this, result[i]))
		    vector.addElement(result[i]);
	    }	    
	    result = new String[vector.size()];
	    vector.copyInto(result);	    
	    return result;	
	}
    
    public boolean delete() 
	{	
	    SecurityManager security = System.getSecurityManager();
	    if (security != null) security.checkDelete(path);
	    return deleteFile(path);
	}
    
    public URL toURL() throws MalformedURLException
	{
	    // Backslashes become slashes, and where the separator is '\\' a drive path gains a leading
	    // slash, so C:\x becomes "file:/C:/x".
	    String abs_path = getAbsolutePath().replace('\\', '/');
	    
	    StringBuffer sb = new StringBuffer(abs_path.length() + 7);
	    sb.append("file:");

	    // Windows drive paths need a leading slash
	    if (abs_path.charAt(0) != '/' && separatorChar == '\\')
		sb.append('/');

	    sb.append(abs_path);

	    // isDirectory runs a read check and a native call, so a directory URL also gets a trailing
	    // slash only if that check passes.
	    if (isDirectory() && !abs_path.endsWith("/"))
		sb.append('/');

	    return new URL(sb.toString());
	}

    public URI toURI()
	{
	    String abs_path = getAbsolutePath().replace('\\', '/');
	    
	    StringBuffer sb = new StringBuffer(abs_path.length() + 2);
	    
	    // Windows drive paths need a leading slash
	    if (abs_path.charAt(0) != '/' && separatorChar == '\\')
		sb.append('/');
	    
	    sb.append(abs_path);

 	    if (isDirectory() && !abs_path.endsWith("/"))	
		sb.append('/');	    
    

	    try 
		{ 
		    // The multi-argument URI constructor quotes characters that are illegal in a path, so
		    // a syntax error is not expected; if one occurs it is rethrown as InternalError with
		    // the cause attached.
		    return new URI("file", null, sb.toString(),null);
		}
	    catch (URISyntaxException use)
		{
		    // should never happen.
		    InternalError error = new InternalError();
		    error.initCause(use);
		    throw error;
		}	    
	}
    
    public int hashCode()
	{
	    String p = case_sensitive ? getPath() : getPath().toUpperCase();
	    // Case folding matches compareTo, so Files that are equal under equals produce the same
	    // hash.
	    return p.hashCode() ^ 1234321;
	}

    public boolean equals(Object obj)
	{
	    // Equality is decided by compareTo, so it follows the platform's case rule rather than
	    // exact string identity.
	    if (!(obj instanceof File)) 
		return false;
	    else if (compareTo((File)obj) == 0)
		return true;
	    else 
		return false;
	}

    public String toString()
	{
	    return getPath();
	}
      
    public static File[] listRoots() 
	{
	    // getRoots fills the buffer with root names separated by NUL bytes and returns zero when
	    // there are none; unused trailing zero bytes become NUL characters that the tokenizer
	    // skips.
	    byte[] root_energy = new byte[1024]; // hope its not more 
	    if (getRoots(root_energy) == 0) 
		return null;
	    
	    String string_roots = new String(root_energy);    
	    StringTokenizer roots_tokenizer = new StringTokenizer(string_roots, "\0");
	    Vector roots = new Vector(); 	
	    String current;
	    SecurityManager security_manager = System.getSecurityManager();
	    
	    while (roots_tokenizer.hasMoreTokens()) 
		{	    
		    // A root the SecurityManager refuses to let be read is silently left out; if none
		    // remain, null is returned.
		    try 
			{
			    current = roots_tokenizer.nextToken();
			    if (security_manager != null) 
				security_manager.checkRead(current);
			    roots.addElement(new File(current));
			}
		    catch (SecurityException se) 
			{
			}	    
		}
	    
	    int root_count;
	    if ((root_count = roots.size()) == 0) 
		return null;
	    
	    File[] file_roots = new File[root_count];
	    roots.copyInto(file_roots);
	    return file_roots;
	}

    public static File createTempFile(String prefix, String suffix) throws IOException 
	{
	    return createTempFile(prefix, suffix, null);
	}

    public static File createTempFile(String prefix, String suffix, File directory) 
	throws IOException 
	{
	    // A prefix shorter than three characters is rejected; when no directory is given, the
	    // java.io.tmpdir property is read once and cached in _tmpdir.
	    if (prefix.length() < 3)
		throw new IllegalArgumentException("Prefix string too short");
	    if (directory == null) 
		{
		    if (_tmpdir == null) 
			_tmpdir = System.getProperty("java.io.tmpdir");
		    directory = new File(_tmpdir);
		}
	    if (suffix == null) 
		suffix = ".tmp";
	    
	    // Names are prefix + counter + suffix, so prefix "tmp" with counter 12345 and a null
	    // suffix tries "tmp12345.tmp". A failed create on an existing name bumps the counter and
	    // retries, while a failure on a name that still does not exist throws IOException.
	    File temp_file = new File(directory, prefix + int_for_temp_files + suffix);
	    while (!temp_file.createNewFile()) 
		{
		    if (getAttributes(temp_file.path) == 0)
			throw new IOException("Could not create temp file " + temp_file.path);
		    int_for_temp_files++;
		    temp_file = new File(directory, prefix + int_for_temp_files + suffix);
		}
	    // The counter moves past the name just used so the next call starts from a fresh
	    // candidate.
	    int_for_temp_files++;
	    return temp_file;	
	}

    private void writeObject (java.io.ObjectOutputStream stream) 
	throws IOException 
	{	    
	    stream.defaultWriteObject();
	    // The writer's separator is stored after the default fields so readObject can map it to
	    // the local one; a path written with '\\' reads back with '/' on a system using '/'.
	    stream.writeChar(separatorChar); 
	}

    private void readObject (java.io.ObjectInputStream stream)
	throws IOException, ClassNotFoundException 
	{
	    stream.defaultReadObject();
	    char next_char = stream.readChar();
	    path = path.replace(next_char, separatorChar); 
	}

    private void checkRead()
	{
	    SecurityManager security = System.getSecurityManager();
	    if (security != null) 
		security.checkRead(path);
	}

    private void checkWrite()
	{
	    SecurityManager security = System.getSecurityManager();
	    if (security != null) 
		security.checkWrite(path);
	}

    private String getCanonicalPathImpl(String p)
	{
	    return expandPath(getAbsolutePathImpl(p));
	}

    private static String getAbsolutePathImpl(String p)
	{
	    if (isAbsoluteFile(p))
		return p;
	    return absolutePath(p); 
	}
    
    private static synchronized void deleteAllOnExit()
	{
	    if (_delete_on_exit == null) return;
	    // Paths are deleted in reverse order of registration, so entries registered after their
	    // directory are removed before it.
	    for (int i = _delete_on_exit.size()-1; i >= 0; i--)
		{
		    String path = (String)_delete_on_exit.elementAt(i);
		    File f = new File(path);
		    if (f.exists()) f.delete();
		}
	}
    
    public final static String separator;    
    public final static String pathSeparator;
    
    public final static char separatorChar;
    public final static char pathSeparatorChar;
    
    // Static initializing of statics
    
    static 
	{
	    separator = System.getProperty("file.separator");
	    pathSeparator = System.getProperty("path.separator");
	    
	    // Both separator properties must be non-empty, since charAt(0) throws otherwise and class
	    // initialization would fail.
	    separatorChar = separator.charAt(0);
	    pathSeparatorChar = pathSeparator.charAt(0);
	}
    
    public String path;
    
    /**
     * The start value lies between 10000 and 99998, derived from the low 24 bits of the current
     * time modulo 89999.
     */
    private static int int_for_temp_files = 10000 + (int)((System.currentTimeMillis() & 0x00ffffffL) % 89999);
    
    private static final long serialVersionUID = 301077366599181567L;
    
    private static Vector _delete_on_exit;
    
    private static String _tmpdir;
    
    private static final int EXISTS = 0x01;
    private static final int IS_WRITEABLE = 0x02;
    private static final int IS_READABLE = 0x04;
    private static final int IS_DIR = 0x08;
    private static final int IS_HIDDEN = 0x20;
    
    /**
     * Case sensitivity is fixed once when the class loads and then governs compareTo, equals and
     * hashCode.
     */
    private static boolean case_sensitive = isCaseSensitive();

    private static native String get_Name(String path);

    private static native boolean setReadOnly0(String path);

    private static native boolean setLastModified(String path, long time);

    private static native String get_Parent(String path);

    public static native String trimPath(String path_1, String path_2);

    private static native String absolutePath(String path);

    private static native String expandPath(String path);

    private static native boolean isCaseSensitive();

    private static native boolean deleteFile(String path);

    private static native int getAttributes(String path);

    private static native boolean createFile(String path);

    private static native long getLastModified(String path);

    private static native long getLength(String path);

    private static native boolean makeDirectory(String path);

    private static native boolean renameFile(String path, String dest);

    private static native int getRoots(byte[] buf);

    private static native boolean isAbsoluteFile(String path);
}
