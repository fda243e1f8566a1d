/*
 * Wraps one native file handle for the stream classes. Each read, write, seek, length, truncate or
 * sync call goes either to native methods that use fd or, once getChannel has handed the handle
 * over, to a FileChannelImpl. The static files table maps each open handle number to a label: a
 * path, an FDTrack, or a standard-stream name. It is filled and emptied by the path constructor,
 * close, cleanupFiles and the Insider hooks. Mode bits set at construction decide which channel
 * operations checkValidChannel lets through.
 */
package java.io;

import COM.velvivia.gcpglue.FileChannelGlue;
import COM.velvivia.pvm.FileDescriptorInsider;
import COM.velvivia.pvm.IOStatistics;
import COM.velvivia.util.IntKeyHashtable;

import gnu.java.nio.channels.FileChannelImpl;

import java.nio.channels.FileChannel;
import java.util.Enumeration;

/**
	Native file descriptor, optionally backed by a FileChannelImpl once a
	channel has been requested.
*/
public final class FileDescriptor
{
	/**
	 * Once a channel exists, fd has already been reset to -1, so only the channel's open state can
	 * decide validity.
	 */
	public boolean valid()
	{
		if( channel == null ){
			if( fd != -1 && ! closed ){
		    	return true;
			}
			return false;
		}
		return channel.isOpen();
	}
    public void sync () throws SyncFailedException {
    	try {
        	if( channel == null ) sync0();
        	else {
        		checkValidChannel( WRITE_ONLY ); 
        		channel.force(false);
        	}
        }catch(java.io.IOException ie) {
        	throw new SyncFailedException("sync failed");
        }
     }

    /**
     * Shared by every descriptor, and mostly updated under synchronized(files), so that table
     * changes and native opens and closes stay in step.
     */
    private static IntKeyHashtable files = new IntKeyHashtable(11);
	private static final int invalid_fd = -1;
	private static final int READ_ONLY = 1;
	private static final int WRITE_ONLY = 2;
	private static final int READ_WRITE = READ_ONLY | WRITE_ONLY;
	/**
	 * APPEND is 6 and includes the WRITE_ONLY bit, so an append descriptor passes
	 * checkValidChannel(WRITE_ONLY). READ_WRITE is 3.
	 */
	private static final int APPEND = 4 | WRITE_ONLY;

	public static final FileDescriptor in;

	public static final FileDescriptor out;

	public static final FileDescriptor err;

	// Fields.
	int fd;
	int mode;
	boolean closed;
	FileChannelImpl channel;

	static {
    	// The insider is created before the standard streams.
    	new Insider();
		in = new FileDescriptor();
		// The handle number is assigned inside the put call. Keys 0, 1 and 2 are the ones
		// cleanupFiles never force-closes.
		files.put( in.fd = 0, "Standard Input" );
		in.mode = READ_ONLY;
		out = new FileDescriptor();
		files.put( out.fd = 1, "Standard Output" );
		out.mode = WRITE_ONLY;
		err = new FileDescriptor();
		files.put( err.fd = 2, "Standard Error" );
		err.mode = WRITE_ONLY;
	}

	/**
	 * -1 means no native handle is held.
	 */
	public FileDescriptor(){
		fd = invalid_fd;
	}
	
	/**
	 * Made only when open-file details are enabled. As a Throwable it records the stack at the
	 * point of opening, while toString shows just the path.
	 */
	private static final class FDTrack extends Throwable
	{
		private static final long serialVersionUID= -1943056658009155659L;
		public FDTrack(String msg){
			super(msg);
		}
		public String toString(){
			return getMessage();
		}
	}
	/** Force-closes all tracked files except the standard streams, without going through close().
	 */
	private synchronized static void cleanupFiles(){
		// Handles 0 to 2 are not closed, but clear() still drops their table entries along with
		// the rest.
		synchronized(files) {
			int a[] = files.getKeys();
			int size = a.length;
			for( int x = 0; x < size; x++ )
				if( a[x] > 2 )
					forceCloseFile(a[x]);
			files.clear();
		}
	}
	
    private static native void forceCloseFile(int fd);
	/**
	 * Traced cases: "r" gives 1, "rw" gives 3, "w" gives 2 and "w+" gives 6. "r+" gives READ_ONLY
	 * because only a 'w' second character upgrades a read mode. Any other first character throws
	 * InternalError.
	 */
	private static int getMode( String mode ) {
		boolean single = mode.length() == 1;
		int readwrite;
		switch( mode.charAt(0) ){
			case 'r':
				if( single || mode.charAt(1) != 'w' )
					readwrite = READ_ONLY;
				else
					readwrite = READ_WRITE;
				break;
			case 'w':
				if( single || mode.charAt(1) != '+' )
					readwrite = WRITE_ONLY;
				else
					readwrite = APPEND;
				break;
			default:
				throw new InternalError("Invalid read-write mode");
		}
		return readwrite;
	}
	
	FileDescriptor(int fd, int readwrite) {
		this.fd = fd;
		this.mode = readwrite;
	}
    /** 
     * This is only called from FileInputStream and FileOutputStream
     */
    FileDescriptor(String file, String readwrite)  throws FileNotFoundException
    {
    	
    	mode = getMode(readwrite);
		SecurityManager s = System.getSecurityManager();
		// Both checks run before the native open, so a denied read or write never opens a handle.
		if( s != null ){
			if( (mode & READ_ONLY) != 0 )
				s.checkRead( file );
			if( (mode & WRITE_ONLY) != 0 )
				s.checkWrite( file );
		}
			
		try{
			openFile( file, mode );
		}catch( IOException ie ){
			// The path is prefixed to the native message, and the IOException is turned into the
			// FileNotFoundException that stream constructors declare.
			throw new FileNotFoundException( file + " : " + ie.getMessage() );
		}
		synchronized(files) {
			Object entry = file;
			if( IOStatistics.openFileDetailsEnabled() )
				entry = new FDTrack(file);
			// Keyed by fd as it stands after the native open.
			files.put( fd, entry );
		}
		
     }
 	FileDescriptor(FileChannelImpl channel, int readwrite) {
 		this.channel = channel;
 		this.mode = readwrite;
 	}
    void close() throws IOException
    {
    	
    	if( channel == null ){
    		// A repeated close on an already-closed descriptor returns without touching native
    		// state.
    		if( closed ) return;
			synchronized(files) {
				close0();
				files.remove( fd );
			}
    	}else {
    		if( ! channel.isOpen() ) return;
			synchronized(files){
				channel.close();
				// fd was set to -1 when the channel took over, so the table key has to come from
				// the channel's own native handle.
				files.remove( FileChannelGlue.getNativeFD( channel ) );
			}
    	}
    }

    
	private native long skip0( long bytes ) throws IOException;
	final native void seek0( long bytes )throws IOException;
	final native long getPosition0()throws IOException;
	final native int read0( byte[] buf, int ofs, int maxlen ) throws IOException;
	final native int write0( byte[] buf, int ofs, int len ) throws IOException;
	final native int readOneByte0()throws IOException;
	final native void writeOneByte0( int chr ) throws IOException;
	final native int available0()throws IOException;
	private native void close0()throws IOException;
	final native long length0()throws IOException;
	final native void truncate0()throws IOException;
    private native void openFile( java.lang.String name, int readwrite )throws IOException;
    private native void sync0 () throws java.io.IOException;

    
    /** Returns the channel for this descriptor, creating it on first use. **/
	FileChannel getChannel(Object owner) {
		if( channel == null ){
			if( fd == -1 ) throw new Error("Bad file descriptor");
			// channel mode values are the same as the descriptor modes
			int mode = 0;
			// The resulting values 1, 2, 3 and 6 match the descriptor constants. Any other mode
			// leaves 0.
			switch(this.mode){
				case READ_ONLY:
					mode = 1;
					break;
				case WRITE_ONLY:
					mode = 2;
					break;
				case READ_WRITE:
					mode = 3;
					break;
				case APPEND:
					mode = 6;
			}
			channel = new FileChannelImpl(fd, mode, owner);
			// Hands the handle to the channel. From here every call takes the channel path, and
			// close removes the table entry using the channel's handle.
			fd = -1;
		}
		return channel;
	}
    
	long skip( long bytes ) throws IOException{
		if( channel == null ){
			return skip0(bytes);
		}
		checkValidChannel(READ_ONLY);
		long curpos = channel.position();
		// Skips at most to the end of the file. For example, with size 100, position 40 and 100
		// bytes requested, avail is 60, the position moves to 100 and 60 is returned. At or past
		// the end, 0 is returned.
		long avail = channel.size() - curpos;
		if( avail > 0){
			if( avail > bytes )
				avail = bytes;
			channel.position(curpos + avail);
			return avail;
		}
		return 0;
	}

	// access mode 0: any open channel is accepted
	void seek( long pos ) throws IOException{
		if( channel == null ){
			seek0(pos);
		}else{
			checkValidChannel(0);
			channel.position(pos);
		}
	}

	long getPosition () throws IOException{
		if( channel == null ){
			return getPosition0();
		}
		checkValidChannel(0);
		return channel.position();
	}

	int read( byte[]buf, int offs, int maxlen ) throws IOException{
		if( channel == null ){
			return read0(buf, offs, maxlen);
		}
		checkValidChannel(READ_ONLY);
		return channel.read(buf, offs, maxlen);
	}
	
	void write( byte[] buf, int offset, int len)throws IOException {
		if( channel == null ) {
			write0(buf,offset,len);
		}else {
			checkValidChannel(WRITE_ONLY);
			channel.write(buf, offset, len);
		}
	}
	
	int readOneByte()throws IOException{
		if( channel == null ){
			return readOneByte0();
		}
		checkValidChannel(READ_ONLY);
		return channel.read();
	}

	void writeOneByte(int b)throws IOException{
		if( channel == null ){
			writeOneByte0(b);
		}else{
			checkValidChannel(WRITE_ONLY);
			channel.write(b);
		}
	}

	int available()throws IOException{
		if( channel == null )
			return available0();
		this.checkValidChannel(READ_ONLY);
		return channel.available();
	}

	long length()throws IOException{
		if( channel == null ){
			return length0();
		}
		checkValidChannel(0);
		return channel.size();
	}
	
	void truncate() throws IOException {
		if( channel == null ){
			truncate0();
		}else {
			this.checkValidChannel(WRITE_ONLY);
			// Cuts the file at the current position, discarding everything after it.
			channel.truncate(channel.position());
		}
	}

	/** Checks that the channel is open and allows the requested access. **/
	final void checkValidChannel(int chantype) throws IOException {
		if( channel == null )
			throw new InternalError("channel is null");
		if( ! channel.isOpen() )
			throw new IOException("Bad file descriptor");
		// Every requested bit must be present in mode. WRITE_ONLY against APPEND gives 6&2=2,
		// which is allowed. READ_ONLY against WRITE_ONLY gives 1&2=0, which is not 1, so access is
		// denied. Request 0 always passes this test.
		if( (chantype & this.mode) != chantype )
			throw new IOException("Access is denied");
	}
	
	/**
	 * Gives the FileDescriptorInsider hooks access to the private files table, so its entries can
	 * be counted, listed, added and removed.
	 */
	private static class Insider extends FileDescriptorInsider
	{
		Insider() {
		}

		/**
		 * @see COM.velvivia.pvm.FileDescriptorInsider#openFilesEnumeration()
		 */
		public Enumeration openFilesEnumeration() {
			return files.elements();
		}
		
		/**
		 * @see COM.velvivia.pvm.FileDescriptorInsider#openFilesCount()
		 */
		public int openFilesCount() {
			return files.size();
		}
		/**
		 * @see COM.velvivia.pvm.FileDescriptorInsider#newAnonDescriptor(int, boolean)
		 */
		public FileDescriptor newAnonDescriptor(int fileid, boolean readOnly) {
			// Wraps an already-open handle number as read-only or write-only, without any security
			// check, and labels it in the table.
			FileDescriptor fd = new FileDescriptor(fileid, readOnly ? FileDescriptor.READ_ONLY : FileDescriptor.WRITE_ONLY);
			files.put( fileid, "Anonymous Descriptor" );
			return fd;
		}
		/**
		 * @see COM.velvivia.pvm.FileDescriptorInsider#removeFileDescriptor(int)
		 */
		public void removeFileDescriptor(int fileid) {
			synchronized(files) { 
				files.remove( fileid );
			}
		}
	}
}
