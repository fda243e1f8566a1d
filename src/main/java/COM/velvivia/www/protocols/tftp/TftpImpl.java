/*
 * Carries out TFTP transfers as a URLConnection, checking the URL and its timeout and retries
 * query when it is built. connect resolves the host and opens a datagram socket. getInputStream
 * then fetches the whole file into memory, block by block. getOutputStream only buffers bytes,
 * which writeData sends once the returned stream is closed. Both transfers share the socket,
 * timeout and retry count, and resend the last packet on each receive timeout.
 */
package COM.velvivia.www.protocols.tftp;

import COM.velvivia.www.PERCDefaultFileNameMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.Hashtable;
import java.util.Vector;

class TftpImpl extends URLConnection {
	private static final int DEFAULT_TIMEOUT = 2500; // 2.5s
	private static final int DEFAULT_RETRIES = 5;
	private static final int DEFAULT_PORT = 69;

	/**
	 * Each entry is a "name:value" string, and it stays null until a read completes.
	 */
	private Vector header_fields; // mimic HTTP URL connection headers of get request
	private byte[] contents;
	private Hashtable request_props = new Hashtable();

	private String filename;
	private String hostname;
	/**
	 * Milliseconds, passed to setSoTimeout; retries is how many timeouts in a row end a transfer.
	 */
	private int timeout = DEFAULT_TIMEOUT;
	private int retries = DEFAULT_RETRIES;
	private int port;
	private InetAddress server;
	private DatagramSocket sock;

	private ByteArrayOutputStream out_stream;

	static {
		// Replaces the JVM-wide map that URLConnection uses to guess content types from file
		// names.
		setFileNameMap(new PERCDefaultFileNameMap());
	}

	protected TftpImpl(URL url) throws MalformedURLException {
		super(url);

		hostname = url.getHost();
		filename = url.getPath();
		port = url.getPort();
		if (port < 0)
			port = DEFAULT_PORT;
		else if (port > 65535)
			throw new MalformedURLException("port out of range");

		if (hostname == null || hostname.length() == 0)
			throw new MalformedURLException("missing host");

		if (filename == null || filename.length() == 0)
			throw new MalformedURLException("missing file");

		if (filename.endsWith("/"))
			throw new MalformedURLException("file is directory");

		// handle time-out/retries query strings
		// form is ...?timeout=TIMEOUT&retries=RETRIES
		// TIMEOUT and RETRIES should be parseable as integers
		String query_string = url.getQuery();
		// Example: "?timeout=3000&retries=2" gives 3000 ms and 2 retries; the lowercasing lets
		// "TIMEOUT=" match too. A nonempty query holding neither tag is rejected.
		if (query_string != null && query_string.length() != 0) {
			boolean parsed = false;
			query_string = query_string.toLowerCase();
			String tag = "timeout=";
			int offset = query_string.indexOf(tag);
			if (offset != -1) {
				// The value runs to the next '&' or to the end, so "timeout=&" leaves it empty and
				// is rejected.
				int end = query_string.indexOf('&', offset);
				if (end == -1)
					end = query_string.length();
				tag = "timeout=";
				int len = tag.length();
				offset += len;
				if (offset >= end)
					throw new MalformedURLException("invalid timeout");
				String tval = query_string.substring(offset, end);
				try {
					timeout = Integer.parseInt(tval);
				} catch (java.lang.NumberFormatException e) {
					throw new MalformedURLException("invalid timeout");
				}
				if (timeout == 0)
					throw new MalformedURLException("zero timeout");
				else if (timeout < 0)
					throw new MalformedURLException("negative timeout");
				else
					parsed = true;
			}
			tag = "retries=";
			offset = query_string.indexOf(tag);
			if (offset != -1) {
				int end = query_string.indexOf('&', offset);
				if (end == -1)
					end = query_string.length();
				tag = "retries=";
				int len = tag.length();
				offset += len;
				if (offset >= end)
					throw new MalformedURLException("invalid retries");
				String rval = query_string.substring(offset, end);
				try {
					retries = Integer.parseInt(rval);
				} catch (java.lang.NumberFormatException e) {
					throw new MalformedURLException("invalid retries");
				}
				// Zero is allowed, and then the first receive timeout ends the transfer.
				if (retries < 0)
					throw new MalformedURLException("negative retries");
				else
					parsed = true;
			}
			if (!parsed)
				throw new MalformedURLException("invalid query string");
		}
	}

	/**
	 * Repeated calls do nothing while connected; writeData clears the flag when it finishes, so
	 * this runs again.
	 */
	public synchronized void connect() throws IOException {
		if (connected)
			return;

		// strip leading '/' from filename -- TFTP expects just filename
		if (filename.charAt(0) == '/')
			filename = filename.substring(1);

		server = InetAddress.getByName(hostname);
		// Binds any free local port; setSoTimeout stops a receive from blocking longer than
		// timeout milliseconds.
		sock = new DatagramSocket();
		sock.setSoTimeout(timeout);
		connected = true;
		return;
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (!connected)
			connect();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		TFTPpacket p;
		TFTPack ack = null;
		TFTPdata data = null;
		int tries;
		boolean done = false;
		int seq = 1;
		int size;
		(new TFTPread(filename)).send(server, port, sock);
		while (!done) {
			p = null;
			tries = retries;
			while (p == null) {
				try {
					p = TFTPpacket.receive(sock);
				} catch (InterruptedIOException e) {
					// With retries 5, four timeouts resend the last ACK and the fifth throws;
					// before the first block arrives there is nothing to resend.
					if (--tries <= 0) {
						throw new TFTPException("Socket timeout", 0);
					}
					if (ack != null) {
						ack.send(data.getAddress(), data.getPort(), sock);
					}
				}
			}
			if (p instanceof TFTPerror) {
				TFTPerror err = (TFTPerror) p;
				throw new TFTPException(err.message(), err.getErrorCode());
			} else if (!(p instanceof TFTPdata)) {
				throw new IOException("Unexpected response from server");
			}

			data = (TFTPdata) p;
			// Blocks count from 1. A repeated or out-of-order block is not stored; only the last
			// ACK is resent. The continue skips the size test, so an old size is never used.
			if (data.blockNumber() == seq) {
				size = data.write(out);
				ack = new TFTPack(seq++);
				ack.send(data.getAddress(), data.getPort(), sock);
			} else {
				// resend last ACK if an unexpected block was received
				if (ack != null)
					ack.send(data.getAddress(), data.getPort(), sock);
				continue;
			}
			// A short block ends the file: 1300 bytes arrive as 512, 512 and 276, while exactly
			// 1024 bytes end with an empty third block.
			if (size < 512)
				done = true;
		}
		contents = out.toByteArray();
		out.close();
		// connected stays true after the socket closes, so the header getters keep answering.
		sock.close();

		header_fields = new Vector();
		header_fields.addElement("content-length:" + contents.length);

		return (new ByteArrayInputStream(contents));
	}

	public synchronized OutputStream getOutputStream() throws IOException {
		if (!connected)
			connect();
		out_stream = new ByteArrayOutputStream();
		return new TFTPOutputStream(out_stream, this);
	}

	public synchronized String getHeaderField(int n) {
		if (!connected)
			return null;

		String field;
		try {
			field = (String) header_fields.elementAt(n);
		} catch (IndexOutOfBoundsException e) {
			return (null);
		}
		// Returns the text after the first colon, e.g. "content-length:1300" gives "1300".
		return (field.substring(field.indexOf(':') + 1));
	}

	public synchronized String getHeaderField(String name) {
		name = name.toLowerCase();
		name = name + ":";
		String group = "";
		String field;
		if (!connected || header_fields == null)
			return null;
		// Matching fields are joined with ", ", and values come back lowercased because each field
		// is lowercased before the test.
		for (int i = 0; i < header_fields.size(); i++) {
			field = ((String) header_fields.elementAt(i)).toLowerCase();
			if (field.startsWith(name)) {
				if (!group.equals(""))
					group += ", ";
				group += field.substring(field.indexOf(':') + 1);
			}
		}
		return (group.equals("") ? null : group);
	}

	public synchronized String getHeaderFieldKey(int n) {
		if (!connected)
			return null;

		String field;
		try {
			field = (String) header_fields.elementAt(n);
		} catch (IndexOutOfBoundsException e) {
			return (null);
		}
		return (field.substring(0, field.indexOf(':')));
	}

	public String getRequestProperty(String name) {
		return (String) request_props.get(name.toLowerCase());
	}

	public synchronized void setRequestProperty(String name, String value) {
		// The superclass throws IllegalStateException once connected, so properties must be set
		// before connecting.
		super.setRequestProperty(name, value);
		request_props.put(name.toLowerCase(), value);
	}

	public Permission getPermission() throws IOException {
		return new SocketPermission(url.getHost(), "connect,resolve");
	}

	void writeData() throws IOException {
		synchronized (this) {
			if (out_stream == null)
				throw new IOException("no data to write");
			if (!connected)
				connect();

			ByteArrayInputStream in_stream = new ByteArrayInputStream(out_stream.toByteArray());

			TFTPpacket p;
			TFTPack ack = null;
			TFTPdata data = null;
			int tries;
			boolean done = false;
			// A write request is acknowledged with block 0, so the first data block sent is 1.
			int seq = 0; // write request this time, so expect ack#0
			try {
				(new TFTPwrite(filename)).send(server, port, sock);
				while (true) {
					p = null;
					tries = retries;
					while (p == null) {
						try {
							p = TFTPpacket.receive(sock);
						} catch (InterruptedIOException e) {
							if (--tries <= 0) {
								throw new TFTPException("Socket timeout", 0);
							}
							if (data != null) {
								// data is only built after an ACK has arrived, so ack is never
								// null here.
								data.send(ack.getAddress(), ack.getPort(), sock);
							}
						}
					}
					if (p instanceof TFTPerror) {
						TFTPerror err = (TFTPerror) p;
						throw new TFTPException(err.message(), err.getErrorCode());
					} else if (!(p instanceof TFTPack)) {
						throw new IOException("Unexpected response from server");
					}

					ack = (TFTPack) p;
					if (ack.blockNumber() == seq) { // ok, seq# is in sync
						if (done) { // last packet sent? then we are done
							return;
						}

						data = new TFTPdata(++seq, in_stream);
						data.send(ack.getAddress(), ack.getPort(), sock);
						// A block with fewer than maxTftpData bytes, even an empty one, is the
						// last. The loop returns only after that block's ACK arrives.
						if (data.getLength() - 4 < TFTPpacket.maxTftpData) {
							done = true;
						}
					} else if (data != null) {
						data.send(ack.getAddress(), ack.getPort(), sock);
					}
				}
			} finally {
				// A later write, such as a second close of the stream, connects again.
				sock.close();
				connected = false;
			}
		}
	}
}
