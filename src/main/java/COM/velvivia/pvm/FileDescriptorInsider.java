/*
 * Open-file bookkeeping is reached through one registered subclass instance: the constructor
 * stores the first instance in a static field and throws IllegalStateException on any later one.
 */
package COM.velvivia.pvm;

import java.io.FileDescriptor;
import java.util.Enumeration;

/**
 * Allows access to hidden fields in FileDescriptor objects
 */

public abstract class FileDescriptorInsider
{
    public static FileDescriptorInsider theInsider;

    protected FileDescriptorInsider()
    {
  	if (theInsider != null) 
  	    throw new IllegalStateException("FileDescriptorInsider already defined");

  	theInsider = this;
    }

    public abstract Enumeration openFilesEnumeration();
    public abstract int openFilesCount();
    public abstract FileDescriptor newAnonDescriptor(int handle, boolean write);
    public abstract void removeFileDescriptor(int handle);

    /**
     * Returns null until a subclass has been constructed; IOStatistics treats null as no data,
     * giving 0 or a fixed message.
     */
    public static final FileDescriptorInsider getInsider()
    {
	return theInsider;
    }
}
