package COM.velvivia.www.protocols.tftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This OutputStream filters the data, converting it into TFTP
 * packets and sending them to the server when closed.
 */
public class TFTPOutputStream extends FilterOutputStream {
	TftpImpl tftp_impl; // TftpImpl class instance associated with this stream
	public TFTPOutputStream(OutputStream out, TftpImpl impl) {
		super(out);
		tftp_impl = impl;
	}

	/**
	 * Written bytes are only buffered, and the whole upload runs here. A transfer failure
	 * therefore shows up as an IOException from close.
	 */
	public void close() throws IOException {
		super.close();
		tftp_impl.writeData();
	}
}
