package java.io;

import COM.velvivia.pvm.IOStatistics;
import COM.velvivia.pvm.LostFile;

import gnu.java.nio.channels.FileChannelImpl;

import java.nio.channels.FileChannel;

/** 
	This class wraps a FileDescriptor, which does the native reading.
*/

public class FileInputStream extends InputStream
{
    /**
     * Non-null only while lost-file tracking is on and close() has not run. finalize uses it to
     * report streams dropped without closing.
     */
    private LostFile openedAt;
    
	// The descriptor this stream reads from.
    private FileDescriptor fd;

    public FileInputStream( String name ) throws FileNotFoundException
    {
    	fd = new FileDescriptor(name, "r");
        if( IOStatistics.lostFileTrackingEnabled() )
        	openedAt = new LostFile( getClass().getName(), name );
    }
    public FileInputStream( File file ) throws FileNotFoundException{
    	this( file.getPath() );
    }
    public FileInputStream( FileDescriptor reader)
    {
    	// A null descriptor is rejected here rather than on the first read.
    	if( reader == null ) throw new NullPointerException();
		SecurityManager s = System.getSecurityManager();
		if( s != null )
			s.checkRead( reader );    		
		this.fd = reader;
    }
	/** Wraps a channel opened for reading. **/
    FileInputStream(FileChannelImpl channel) {
    	// 1 is the READ_ONLY mode value used by FileDescriptor.
    	fd = new FileDescriptor( channel, 1 );
    }
    
    /**
	* Reads the next byte of data from the input stream. 
	* @exception IOException if an I/O error has occurred.
    */
    public int read() throws IOException
    {
		return fd.readOneByte();
    }

    
    /**
	* Reads up to b.length bytes of data from this input stream into an array of bytes.
	* @exception IOException if an I/O error has occurred.
    */
    
    public int read(byte b[]) throws IOException
    {
		return read( b, 0, b.length );
    }

    /**
	* Reads up to len bytes of data from this input stream into an array of bytes.
	* @exception IOException if an I/O error has occurred.
    */
    public int read( byte b[], int ofs, int len ) throws IOException
    {
		// Example: with a length of 10, ofs 8 and len 3 are rejected because only 2 bytes fit.
		if( b.length - ofs < len || ofs < 0 || len < 0 )
	    	throw new IndexOutOfBoundsException();
		if( len == 0 ) return 0;
		return fd.read( b, ofs, len );
     }

    /**
    * Skips n bytes of input. Fewer bytes might be skipped if the 
    * end of the input stream is reached.
	* @exception IOException if an I/O error has occurred.
    */
    public long skip(long n) throws IOException
    {
		// skip(0) never touches the descriptor. Negative values are passed through to it.
		if( n == 0L ) return 0;
		return fd.skip(n);
    }

    /**
    * Returns the number of bytes that can be read from this input stream without blocking.
	* @exception IOException if an I/O error has occurred.
    */
    public int available() throws IOException
    {
		return fd.available();
    }

    /**
	* Closes this input stream and releases any system resources associated with the stream.
	*/    
    public void close() throws IOException
    {
		openedAt = null;
		if( fd != null ) fd.close();
    }
    /**
	* Returns the FileDescriptor of this FileInputStream.
	*/
	public final FileDescriptor getFD()throws IOException{
		return fd;
	}

    /**
	* Ensures that the close method of this file input stream is
	* called when there are no more references to it.
	*/
    protected void finalize() throws IOException
    {
		// A stream is reported as lost only if tracking recorded it and its descriptor is still
		// open.
		if( openedAt != null ){
			if( fd != null && fd.valid() )
				IOStatistics.addLostFile(openedAt);
		}
		// Finalization never closes standard input.
		if( fd != FileDescriptor.in )
			close();
    }
    /**
     * Returns the channel for this stream.
     **/
    public FileChannel getChannel(){
    	// After this call the descriptor's own number belongs to the returned channel.
    	return fd.getChannel(this);
    }
}
