/*
 * Uninstantiable holder for a native select over three int arrays, with a timeout.
 */
package COM.velvivia.gcpglue;

import java.io.IOException;

public class SocketChannelGlue
{
	private SocketChannelGlue(){}
	public static native int select(int[] rd, int[] wr, int[] er, long timeout)
	    throws IOException;
}
