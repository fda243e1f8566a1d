package java.util.zip;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on to the sink and adds each written byte to the checksum.
 */
public class CheckedOutputStream extends FilterOutputStream
{
   /**
    * Checksum to update with the written bytes.
    * 
    * @see Checksum
    */
    private Checksum check;
    
   /**
    * Creates a new CheckedOutputStream on top of the OutputStream
    * <code>sink</code> and uses the Checksum <code>sum</code>
    * to calculate the checksum.
    */
    public CheckedOutputStream(OutputStream sink,Checksum sum)
    {
        super(sink);
        check = sum;
    }
    
   /**
    * Writes the byte to the OutputStream and updates the checksum.
    * 
    * @param b  the byte to be written as an integer.
    */
    public void write(int b) throws IOException
    {
    	// The write comes first. If it throws, the checksum is left unchanged, so it only covers
    	// bytes the sink accepted.
    	out.write(b);
    	// As in out.write, only the low 8 bits of b count.
    	check.update(b);
    }

   /**
    * Writes the specified amount of bytes to the OutputStream. Only
    * after all bytes are written, the checksum is updated.
    * 
    * @param buf  the array to read bytes from.
    * @param off  the offset to start reading bytes.
    * @param nbytes  the number of bytes to write.
    */
    public void write(byte[] buf,int off,int nbytes) throws IOException
    {
    	// Same order as write(int): the checksum is updated only after the sink took the whole
    	// range.
    	out.write(buf,off,nbytes);
    	check.update(buf,off,nbytes);
    }

   /**
    * Returns the Checksum calculated on the fly.
    * 
    * @return the current Checksum object.
    * 
    * @see Checksum
    */ 
    public Checksum getChecksum()
    {
        return check;
    }
}
