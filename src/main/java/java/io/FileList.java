/*
 * Reads a directory's entries through native calls, one name per nextFile call. A name held in
 * next_entry is returned before the native reader is asked again. Each listing takes a number from
 * dir_count and registers it in the static dirs table. close deregisters it once, and finalize
 * calls close.
 */
package java.io;

import COM.velvivia.util.IntKeyHashtable;

class FileList {

	int dir_handle;
	String next_entry;
	FileList(String dirPath) throws IOException
	{
		openDirectory(dirPath);
		synchronized(dirs){
			fd_int = dir_count++;
			dirs.put( fd_int, dirs ); // value only marks the entry as open
		}
	}
	/** for automatic cleanup of Dirlist.
	@see #close
	**/
	protected void finalize(){
		close();
	}

	protected static IntKeyHashtable dirs = new IntKeyHashtable(11);
	int fd_int;
	protected static int dir_count = 0;
	
	protected static synchronized void cleanupDirs() {
		synchronized(dirs){
			int a[] = dirs.getKeys();
			int size = a.length;
			for( int x = 0; x < size; x++ )
				if( a[x] > 2 )
					forceCloseDir(a[x]);
			dirs.clear();
		}
	}
	private static native void forceCloseDir(int sct);
	String nextFile() {
		if( next_entry != null ){
			String r = next_entry;
			next_entry = null;
			return r;
		}
		return getNextEntry();
	}
	void close(){
		synchronized(dirs){
			// With fd_int at -1 or its entry already gone, close does nothing, so repeated or
			// finalizer calls do not close the directory twice.
			if( fd_int != -1 && dirs.get( fd_int ) != null ){
				closeDirectory();
				dirs.remove( fd_int );
				fd_int = -1;
			}
		}
	}
	private native void openDirectory(String dirPath) throws IOException;
	private native String getNextEntry();
	private native void closeDirectory();
}
