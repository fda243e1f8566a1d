package COM.velvivia.www.protocols.mailto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.Permission;
import java.util.Vector;

/*!
@class MailToURLConnection
@superclass URLConnection 

@description
This class implements the URLConnection for the mailto protocol. The
recipients are parsed from the path of the mailto url, a connection to
the mailhost is established, and the appropriate SMTP traffic is sent
to the mailhost to deliver the mail written to getOutputStream().

@memo
This class is the communication class for mailto to your SMTP Server.
It connects to the SMTP server (port 25) and sends the message to it.
 */
public class MailToURLConnection extends URLConnection {
	private String   mailhost;
	private Socket socket;
	private InputStream input;
	private OutputStream output;
	private Vector   rcpts;
	private Vector   last_response;
	private OutputStream user_output;
	private boolean  fully_connected;
	
	private static final String DEFAULT_MAIL_HOSTNAME = "mailhost";
	private static final int DEFAULT_PORT = 25;
	private static byte[] HELO, MAIL_FROM, RCPT_TO, DATA, QUIT, CRLN, DOT;
	
	static {
		try {
			HELO = "helo ".getBytes("ASCII");
			MAIL_FROM = "mail from: ".getBytes("ASCII");
			RCPT_TO = "rcpt to: ".getBytes("ASCII");
			DATA = "data\r\n".getBytes("ASCII");
			QUIT = "QUIT\r\n".getBytes("ASCII");
			CRLN = "\r\n".getBytes("ASCII");
			DOT =  ".\r\n".getBytes("ASCII");
		}
		catch (UnsupportedEncodingException e) {
			throw new InternalError();
		}
	}

	MailToURLConnection(URL url) {
		super(url);
	}

	/**
	 * Idempotent once HELO has been accepted. Recipients are parsed before any socket is opened,
	 * so a bad or empty URL never reaches the network. Any parse failure is reported as
	 * MalformedURLException.
	 */
	public synchronized void connect() throws IOException {
		if (connected) {
			return;
		}
		try {
			rcpts = getRCPTs(URLDecoder.decode(url.getPath()));
		}
		catch (Exception e) {
			throw new MalformedURLException();
		}

		if (rcpts == null || rcpts.size() <= 0) {
			rcpts = null;
			throw new MalformedURLException("No recipient(s) specified");
		}

		// Resolved before connecting because it is the HELO argument.
		String hostname = InetAddress.getLocalHost().getHostName();
		establishConnection();
		try {
			input = new BufferedInputStream(socket.getInputStream());
			output = new BufferedOutputStream(socket.getOutputStream());
			last_response = new Vector();
			output.write(HELO);
			output.write(hostname.getBytes("ASCII"));
			output.write(CRLN);
			output.flush();
			// The first reply is normally the 220 greeting, and the HELO reply follows it. If the
			// first reply is already 250, it is taken as the HELO reply.
			int response_code = getResponse();
			if (response_code == 220) {
				response_code = getResponse();
			}
			if (response_code != 250) {
				protocolException();
			}
		}
		catch (IOException e) {
			disconnect();
			throw e;
		}
		// Set only after the server has accepted HELO.
		connected = true;
	}

	/**
	 * Repeated calls return the same stream. fully_connected without a stream means an earlier
	 * transaction failed after MAIL FROM, so a fresh session is opened rather than reusing a
	 * half-finished one.
	 */
	public synchronized OutputStream getOutputStream() throws IOException {
		if (user_output != null) {
			return user_output;
		}
		if (fully_connected) {
			disconnect();
			connected = false;
			connect();
		}
		else if (! connected) {
			connect();
		}
		fully_connected = true;
		output.write(MAIL_FROM);
		output.write(getFromAddress().getBytes("ASCII"));
		output.write(CRLN);
		output.flush();
		// Every envelope command must get 250. The first other code disconnects and throws, so no
		// later recipients are sent.
		if (getResponse() != 250) {
			protocolException();
		}

		int rcpt_size = rcpts.size();
		int rcpt_index = 0;
		for (; rcpt_index < rcpt_size; rcpt_index++) {
			String rcpt = (String) rcpts.get(rcpt_index);
			output.write(RCPT_TO);
			output.write(rcpt.getBytes("ASCII"));
			output.write(CRLN);
			output.flush();
			if (getResponse() != 250) {
				protocolException();
			}
		}

		output.write(DATA);
		output.flush();
		// 354 is the only code that allows the message body to follow.
		if (getResponse() != 354) {
			protocolException();
		}
		user_output = new SmtpPrintStream(output, this);
		return user_output;
	}
	
	public Permission getPermission() throws IOException {
		String actions = "connect,resolve";
		int port = url.getPort();
		// A URL without a port reports -1, so the SMTP default is used.
		if (port < 0) {
			port = DEFAULT_PORT;
		}
		return new SocketPermission(url.getHost()+":"+port, actions);
	}

	/**
	 * Always throws. The message is the first line of the last reply, when one was read.
	 */
	private void protocolException() throws IOException {
		disconnect();
		if (last_response.size() > 0) {
			throw new SmtpProtocolException((String) last_response.get(0));
		}
		throw new SmtpProtocolException();
	}

	/**
	 * Compose the from address for the MAIL FROM command
	 * from the user name and the mail host.
	 */
	private String getFromAddress() {
		String username = System.getProperty("user.name");
		// mailhost is set by establishConnection(), so this is only meaningful after connecting.
		return username + '@' + mailhost;
	}

	/**
	 * Reads one reply and returns its three-digit code, or -1 on end of stream. Each line is
	 * stored whole in last_response, separator included. For example, "250-a\r\n250 b\r\n" returns
	 * 250 with lines "250-a" and "250 b".
	 */
	private int getResponse() throws IOException {
		InputStream input = this.input;
		StringBuffer buf = new StringBuffer();
		int response_code = 0;
		boolean multi_line = false;

		last_response.setSize(0);
		next_line:
		for(;;) {
			int c;
			int line_code = 0;

			// Read status/response code
			// Should be three digits
			for (int x = 0; x < 3; x++) {
				c = input.read();
				if (c < 0) {
					return -1;
				}
				buf.append((char) c);
				// A non-digit in the code position is unrecoverable, so the partial line is
				// recorded and thrown.
				if (c < '0' || c > '9') {
					String rsp = buf.toString();
					last_response.add(rsp);
					throw new SmtpProtocolException(rsp);
				}
				line_code = (line_code * 10) + (c - '0');
			}

			// For multi-line responses, the response
			// code from the 2nd and subsequent response
			// must be the same as the 1st.  If these
			// are not the same, the response is fatally
			// mangled.
			if (multi_line) {
				if (line_code != response_code) {
					String rsp = buf.toString();
					disconnect();
					throw new SmtpProtocolException(rsp);
				}
			}
			else {
				response_code = line_code;
			}

			// Check for multi-lined response
			// (MUST be a '-' for a multi-lined response)
			c = input.read();
			// Any character other than '-' ends the reply after this line.
			if (c == '-') {
				multi_line = true;
			}
			else {
				multi_line = false;
			}

			// Keep reading until EOF or a CRLN is found
			for (; c != -1; c = input.read()) {
				if (c == '\r') {
					// A '\r' not followed by '\n' is treated as a broken stream.
					if (input.read() == '\n') {
						// End of line
						last_response.add(buf.toString());
						buf.setLength(0);
						if (! multi_line) {
							return response_code;
						}
						// Read the next line of the multi-line response
						continue next_line;
					}
					else {
						// Malformed protocol
						disconnect();
						throw new SmtpProtocolException("Bogus CRLN");
					}
				}
				buf.append((char) c);
			}

			// EOF 
			return -1;
		}
	}

	/**
	 * Connection failures for the first two candidates are swallowed. Only a failure on the final
	 * "mailhost" attempt reaches the caller.
	 */
	private void establishConnection() throws IOException {
		// 1) Try any mail.host in effect at this time
		// 2) Try localhost as mailhost
		// 3) Give up and try "mailhost"
		String system_mail_host = System.getProperty("mail.host");
		if (system_mail_host != null) {
			try {
				socket = new Socket(system_mail_host, DEFAULT_PORT);
				mailhost = system_mail_host;
				return;
			}
			catch (IOException e) {
			}
		}

		// Give "localhost" one chance.
		try {
			InetAddress localhost = InetAddress.getLocalHost();
			socket = new Socket(localhost, DEFAULT_PORT);
			mailhost = localhost.getHostName();
			return;
		}
		catch (IOException e) {
		}

		// Final: try for "mailhost"
		socket = new Socket(DEFAULT_MAIL_HOSTNAME, DEFAULT_PORT);
		mailhost = DEFAULT_MAIL_HOSTNAME;
	}

	/**
	 * Close errors are ignored and fields are nulled, so repeated calls do nothing. The connected
	 * flag is left unchanged.
	 */
	synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// Ignored
			}
			socket = null;
		}
		if (output != null) {
			try {
				output.close();
			}
			catch (IOException e) {
				// Ignored
			}
			output = null;
		}
		if (input != null) {
			try {
				input.close();
			}
			catch (IOException e) {
				// Ignored
			}
			input = null;
		}
	}

	/**
	 * Does nothing if the connection is already gone. The QUIT reply is read but its code is not
	 * checked.
	 */
	synchronized void close() throws IOException {
		if (output != null) {
			output.write(DOT);
			output.flush();
			if (getResponse() != 250) {
				protocolException();
			}
			else {
				output.write(QUIT);
				output.flush();
				getResponse();
				disconnect();
			}
		}
	}

	/**
	 * Syntax-checking: Skip over any CFWS (whitespace and
	 * possibly nested comments, with backslash-quoted
	 * characters inside comments) starting at pos.
	 * Returns the position of the next significant character,
	 * or the length of the address if there is none.
	 */
	private static int skipCFWS(String address, int pos) {
		// Comments may nest. An unclosed comment or a trailing backslash yields the string length.
		// For example, "  (a (b) c) x" returns the index of 'x'.
		int comment_level = 0;
		int len = address.length();
		
		for (; pos < len; pos++) {
			char tok = address.charAt(pos);
			if ("\r\n \t".indexOf(tok) >= 0) {
				continue;
			}
			if (tok == '(') {
				comment_level++;
				continue;
			}
			if (comment_level <= 0) {
				return pos;
			}
			if (tok == '\\') {
				if (++pos >= len) break;
			} else if (tok == ')') {
				comment_level--;
			}
		}
		return pos;
	}

	private static final String SPECIALS = "()<>[]:;@\\,.\"";
	private static final String WSP = "\r\n \t";
	/**
	 * Skip over a phrase: atoms, dots, quoted strings,
	 * domain literals, comments and whitespace.
	 * Returns the position of the first character that
	 * cannot be part of such a phrase.
	 */
	private static int skipPhrase(String address, int pos) {
		int len = address.length();
		int comment_level = 0;
		// Positive while inside "...", negative while inside [...].
		int quoted_level = 0; // '"' > 0, '[' < 0
		
		for (; pos < len; pos++) {
			char tok = address.charAt(pos);
			if (WSP.indexOf(tok) >= 0) {
				continue;
			}
			if ((quoted_level  != 0 || comment_level > 0) && tok == '\\') {
			    // "quoted pairs" == "\" anychar
				if (++pos >= len) break;
			} else if (quoted_level > 0) {
				if (tok == '"') quoted_level = 0;
			} else if (quoted_level < 0) {
				if (tok == ']') quoted_level = 0;
			} else if (tok == '(') {
				comment_level++;
			} else if (comment_level != 0) {
				if (tok == ')') comment_level--;
			} else if (tok == '"') {
				quoted_level = 1;
			} else if (tok == '[') {
				quoted_level = -1;
			} else if (tok == '.' || 
			 (tok > ' ' && tok < 127 && SPECIALS.indexOf(tok) < 0)) {
				/*
					Chars 33-126 that are not specials are atext;
					'.' separates the atoms of a dot-atom.
				*/
				continue;
			} else {
				return pos;
			}
		}
		return pos;
	}

	private static int appendLD(String address, StringBuffer result, 
	int start, boolean local) {
		int len = address.length();
		int pos = start;
		char tok;
		for (; pos < len; ) {
			tok = address.charAt(pos);
			if ((local && tok == '"') ||(!local && tok == '[') ) {
				result.append(tok);
				while (++pos < len) {
					tok = address.charAt(pos);
					if (tok == '\\') {
						if (++pos >= len) {
							result.setLength(0);
							break;
						}
						tok = address.charAt(pos);
						// Line breaks are not part of the address.
						if (tok == '\r' || tok == '\n') {
							continue;
						}
						result.append('\\');
					} else if (tok == '\r' || tok == '\n') {
						continue;
					} else if ((local && tok == '"') || 
					(!local && tok == ']')) {
						break;
					}
					result.append(tok);
				}
				if (pos >= len) {
					result.setLength(0);
					break;
				}
				result.append(tok);
				pos++;
				pos = skipCFWS(address, pos);
				// A trailing dot with nothing after it is not appended.
				if (pos < len && address.charAt(pos) == '.') {
					pos = skipCFWS(address, pos+1);
					if (pos < len) {
						result.append('.');
						continue;
					}
				}
				break;
			} else if (tok > ' ' && tok < 127 && SPECIALS.indexOf(tok) < 0) {
				/* atext: " !#$%&'+-/=?^_`{|}~0-9A-Za-z"; */
				result.append(tok);
				pos++;
				while (pos < len) {
					tok = address.charAt(pos);
					if (tok > ' ' && tok < 127 && SPECIALS.indexOf(tok) < 0) {
						result.append(tok);
						pos++;
					} else {
						break;
					}
				}
				pos = skipCFWS(address, pos);
				if (pos < len && address.charAt(pos) == '.') {
					pos = skipCFWS(address, pos+1);
					if (pos < len) {
						result.append('.');
						continue;
					}
				}
				break;
			}
			break;
		}
		return pos;
	}

	/**
	 * This is a *lenient* "syntax" handling of a comma-separated
	 * list of addresses. Returns the bare addresses, or null if
	 * none were found.
	 */
	private static Vector getRCPTs(String address) {
		// Accepts bare local@domain, "phrase <local@domain>" and a source route such as
		// "<@r:local@domain>". For example, "Joe <joe@host>, x@y" gives ["joe@host", "x@y"]. Empty
		// entries between commas are skipped. An entry that fails to parse is dropped, not
		// reported. Returns null when no entry survives.
		if (address == null) {
			return null;
		}
		Vector result = null;
		int len = address.length();
		int pos = 0;
		boolean inside = false;
		StringBuffer local_domain = new StringBuffer();
		char tok;
		
		while (pos < len) {
			pos = skipCFWS(address, pos);

			if (pos >= len) break;

			if (address.charAt(pos) == ',') {
				// Null address (COMMA)
				pos++;
				continue;
			}
			pos = appendLD(address, local_domain, pos, true);
			parse: {
				if (pos < len) {
					tok = address.charAt(pos);
					if (local_domain.length() <= 0 || tok != '@') {
						// Not a plain local@domain: skip a display name
						int start = pos;
						pos = skipPhrase(address, pos);
						// Text consumed as a phrase was a display name, not an address, so it is
						// discarded.
						if (pos > start) {
							local_domain.setLength(0);
						}
						if (pos >= len) {
							break parse;
						}
						tok = address.charAt(pos);
						if (local_domain.length() <= 0 && tok != '<') {
							break parse;
						}
					}
					inside = false;
					if (tok == '<') {
						local_domain.setLength(0);
						pos = skipCFWS(address, pos+1);
						if (pos >= len) {
							break parse;
						}
						char route_tok = address.charAt(pos);
						// Source route: "@domain" parts followed by ':'
						while (route_tok == '@') {
							pos = skipCFWS(address, pos+1);
							if (pos >= len) {
								local_domain.setLength(0);
								break parse;
							}
							local_domain.append('@');
							int start = pos;
							pos = appendLD(address, local_domain, pos, false);
							if (pos >= len || pos <= start) {
								local_domain.setLength(0);
								break parse;
							}
							route_tok = address.charAt(pos);
						}
						if (route_tok == ':') {
							if (local_domain.length() > 0) {
								local_domain.append(": ");
							}
							pos = skipCFWS(address, pos+1);
						} else if (local_domain.length() > 0) {
							local_domain.setLength(0);
							break parse;
						}
						int start = pos;
						pos = appendLD(address, local_domain, pos, true);
						if (pos >= len || start >= pos) {
							local_domain.setLength(0);
							break parse;
						}
						tok = address.charAt(pos);
						inside = true;
					}
					if (tok == '@') {
						local_domain.append('@');
						int domain_start = skipCFWS(address, pos+1);
						pos = appendLD(address, local_domain, domain_start, false);
						if (pos <= domain_start) {
							local_domain.setLength(0);
							break parse;
						}
					}
					// An address opened with '<' counts only if the matching '>' follows.
					if (inside) {
						if (pos < len && address.charAt(pos) == '>') {
							pos = skipCFWS(address, pos+1);
						} else {
							local_domain.setLength(0);
						}
					}
				}
			}
			// Anything left before the next comma makes the
			// address invalid; skip up to the comma.
			while (pos < len && address.charAt(pos) != ',') {
				local_domain.setLength(0);
				int lode = pos;
				pos = skipPhrase(address, pos);
				if (pos <= lode) {
					pos++;
				}
			}
			if (local_domain.length() > 0) {
				if (result == null) {
					result = new Vector();
				}
				result.add(local_domain.toString());
				local_domain.setLength(0);
			}
		}
		return result;
	}
}
