package java.util.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through from the wrapped stream and feeds exactly the bytes delivered into the
 * checksum.
 */
public class CheckedInputStream extends FilterInputStream
{
   /**
    * Checksum to update with the read in bytes.
    *
    * @see Checksum
    */
    private Checksum check;
    
   /**
    * Creates a new CheckedInputStream on top of the InputStream
    * <code>source</code> and uses the Checksum <code>sum</code>
    * to calculate the checksum.
    */
    public CheckedInputStream(InputStream source,Checksum sum)
    {
        super(source);
        check = sum;
    }
    
   /**
    * Reads one byte from the InputStream and updates the checksum.
    *
    * @return the byte read as an integer, or -1 when the end of the stream
    *         was hit.
    */
    public int read() throws IOException
    {
        int b = in.read();
    	
    	// A negative result is the end-of-stream marker, not a byte, so it must not reach the
    	// checksum.
    	if(b>=0)
    	{
    	    check.update(b);
    	}
    	
    	return b;
    }
    
   /**
    * Reads the specified amount of bytes from the source InputStream
    * into the specified byte array and updates the checksum.
    *
    * @param buf	the byte array to put the new data in.
    * @param off	the offset to start storing data.
    * @param nbytes	the maximum number of bytes to read.
    * @return the actual number of bytes read, or -1 when the end of the stream is
    *         reached.
    */
    public int read(byte[] buf,int off,int nbytes) throws IOException
    {
        int len = in.read(buf, off, nbytes);
    	
    	// Only the len bytes actually read are added. A read of 3 for a 10-byte request adds 3,
    	// and -1 at end of stream adds nothing.
    	if(len>=0)
    	{
    	    check.update(buf, off, len);
    	}
    	
    	return len;
    }
    
   /**
    * Skips the specified amount of bytes in the InputStream by repeatedly
    * reading data from the input stream until the requested number of bytes
    * is consumed.
    *
    * @param nbytes	the number of bytes to skip.
    * @return the actual number of bytes skipped.
    */
    public long skip(long nbytes) throws IOException
    {
        // Skipped bytes are read instead of passed to in.skip, so they still count in the
        // checksum.
        byte[] buf = new byte[512];
    	long curSkipped = 0;
    	
    	while(curSkipped < nbytes)
    	{
    	    // Each chunk is at most 512 bytes, so the cast cannot overflow. skip(1300) reads 512,
    	    // 512 and then 276.
    	    int count = in.read(buf, 0, (nbytes - curSkipped) < buf.length ? (int) (nbytes - curSkipped) : buf.length);
    	    
    	    if(count >= 0)
    	    {
    		    curSkipped += count;
    		    check.update(buf, 0, count);
    	    }
    	    else
    	    {
    		    // At end of stream the count skipped so far is returned, which may be less than
    		    // nbytes. A negative nbytes returns 0.
    		    return curSkipped;
    	    }
    	}
    	
    	return curSkipped;
    }
    
   /**
    * Returns the Checksum object used. To get the value of the
    * checksum called <code>getValue</code> on the returned object.
    *
    * @return the Checksum object used.
    */
    public Checksum getChecksum()
    {
        return check;
    }
}
