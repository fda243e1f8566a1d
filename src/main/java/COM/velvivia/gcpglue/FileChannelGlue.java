/*
 * Uninstantiable holder for one native method mapping a FileChannelImpl to an int.
 */
package COM.velvivia.gcpglue;

import gnu.java.nio.channels.FileChannelImpl;

public class FileChannelGlue{
	private FileChannelGlue(){}
	public static native int getNativeFD( FileChannelImpl ch );
}
