package java.util.zip;

import COM.velvivia.pvm.GC;

/**
 * CRC-32 checksum. With no constructor, checksum starts at the field default 0, the same value
 * reset() sets.
 */
public class CRC32 implements Checksum {
    private long checksum;

    /**
     * Updates the checksum with the byte b.
     */
    public void update(int b) { // b is an unsigned byte
        // Only the low 8 bits count, so update(0x1FF) adds the same byte as update(0xFF).
        updateChecksum((byte)(b & 0xFF));
    }
    
    /**
     * Updates the checksum with the bytes taken from the array.
     */
    public void update(byte[] buf) {
        update(buf, 0, buf.length);
    }
    
    /**
     * Updates the checksum with the bytes taken from the array.
     */
    public void update(byte[] buf,int off,int len) {
        // Bounds are checked here, before the array reaches native code.
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        
        // Each pinObject is matched by unpinObject in finally, even when the native update throws.
        try {
            GC.pinObject(buf);
            updateChecksum(buf, off, len);
        }
        finally {
            GC.unpinObject(buf);
        }    
    }
    
   /**
    * Resets the checksum to initial value.
    */    
    public void reset() {
        checksum = 0;
    }
    
   /**
    * Returns the checksum value.
    */
    public long getValue() {
        return checksum;
    }
    
   /**
    * Update the checksum of given static byte array
    * 
    * @param staticByteArray the byte array to read from
    * @param off start position of values of array from for updating checksum
    * @param len number of bytes of the array used for updating checksum
    */
    private native void updateChecksum(byte[] staticByteArray, int off, int len);
    
   /**
    * Updates the checksum of given single value
    * @param value the byte to add
    */
    private native void updateChecksum(byte value);
}
