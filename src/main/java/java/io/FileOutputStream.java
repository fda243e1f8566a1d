package java.io;

import COM.velvivia.pvm.IOStatistics;
import COM.velvivia.pvm.LostFile;

import gnu.java.nio.channels.FileChannelImpl;

import java.nio.channels.FileChannel;

public class FileOutputStream extends OutputStream
{

    /**
     * Set only while tracking is on. close() clears it so finalize does not report a stream that
     * was closed.
     */
    private LostFile openedAt;
 
	private FileDescriptor fd;
    
	
    public FileOutputStream(String name)throws FileNotFoundException
    {
    	this( name, false );
    }
    
    public FileOutputStream(String name, boolean append) throws FileNotFoundException
    {
    	// "w+" opens in APPEND mode and "w" in WRITE_ONLY mode.
    	fd = new FileDescriptor(name, append ? "w+" : "w" );
        if( IOStatistics.lostFileTrackingEnabled() )
        	openedAt = new LostFile( getClass().getName(), name );
    }
    public FileOutputStream(File file)throws FileNotFoundException{
    	this(file.getPath(), false);
    }
	public FileOutputStream(File file, boolean append)throws FileNotFoundException{
		this(file.getPath(), append);
	}
    public FileOutputStream(FileDescriptor writer)
    {
    	if( writer == null )
    		throw new NullPointerException();
		SecurityManager s = System.getSecurityManager();
		if( s != null )
		    s.checkWrite( writer );		
    	fd = writer;
    }
    
    // Wraps a channel opened for writing.
    FileOutputStream(FileChannelImpl channel) {
    	// 2 is the WRITE_ONLY mode value used by FileDescriptor.
    	fd = new FileDescriptor( channel, 2 );
    }
    
    /**
    * Writes the specified byte to this file output stream.
	* @exception IOException if an I/O error has occurred.
    */
    public void write(int b)throws IOException
    {
		fd.writeOneByte(b);
    }

    /**
    * Writes b.length bytes from the specified byte array to this file output stream. 
	* @exception IOException if an I/O error has occurred.
    */
    public void write(byte b[])throws IOException
    {
		write( b, 0, b.length );
    }
    
    /**
    * Writes len bytes from the specified byte array starting at offset 
    * off to this file output stream.
	* @exception IOException if an I/O error has occurred.
    */
    public void write(byte b[], int off, int len)throws IOException
    {
		// Example: with a length of 10, off 8 and len 3 are rejected because only 2 bytes remain.
		if( b.length - off < len || off < 0 || len < 0 )
	    	throw new IndexOutOfBoundsException();
		// A zero-length write never reaches the descriptor.
		if( len == 0 ) return;
		fd.write(b, off, len);
    }
    
    /**
	* Closes this file output stream and releases any system resources associated 
	* with the stream. 
    */
    public void close()throws IOException
    {
		openedAt = null;
		if( fd != null ) fd.close();
    }

	/**
	* Returns the FileDescriptor of this FileOutputStream.
	*/
	public final FileDescriptor getFD()throws IOException{
		return fd;
	}

    /**
     * Returns the channel for this stream.
     **/
    public FileChannel getChannel(){
    	return fd.getChannel(this);
    }
    /**
    * Ensures that the close method of this file output stream is 
    *  called when there are no more references to it. 
    */
    protected void finalize()throws IOException
    {
		if( openedAt != null ){
			if( fd != null && fd.valid() )
				IOStatistics.addLostFile(openedAt);
		}
		// Finalization never closes standard output or standard error.
		if( fd != FileDescriptor.out && fd != FileDescriptor.err )
			close();
    }
 
}
