/*
 * A process-wide Authenticator is installed with setDefault, and the static
 * requestPasswordAuthentication overloads forward each request to it, returning null when none is
 * set. The instance method requestAuthentication records the request's details in fields and then
 * calls getPasswordAuthentication, which a subclass overrides and which reads those details
 * through the protected getters. Because that method is synchronized on the authenticator,
 * concurrent requests to the same instance cannot overwrite each other's fields between the store
 * and the callback.
 */
package java.net;

public abstract class Authenticator {
	public enum RequestorType {
		PROXY, SERVER
	};
	/**
	 * Details of the current request, set by requestAuthentication just before it calls
	 * getPasswordAuthentication.
	 */
	private String req_host;
	private InetAddress req_site;
	private int req_port;
	private String req_protocol;
	private String req_prompt;
	private String req_scheme;

	private URL req_url;
	private RequestorType req_type;

	private static Authenticator default_authenticator;

	public static synchronized void setDefault(Authenticator authenticator) {
		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null)
			securityManager.checkPermission(new NetPermission("setDefaultAuthenticator"));
		default_authenticator = authenticator;
	}

	public static PasswordAuthentication requestPasswordAuthentication(InetAddress site, int port, String protocol,
			String prompt, String scheme) {

		// The shorter overloads supply null for the host and URL and treat the request as coming
		// from a server.
		return requestPasswordAuthentication(null, site, port, protocol, prompt, scheme, null, RequestorType.SERVER);
	}

	public static PasswordAuthentication requestPasswordAuthentication(String host, InetAddress site, int port,
			String protocol, String prompt, String scheme) {
		return requestPasswordAuthentication(host, site, port, protocol, prompt, scheme, null, RequestorType.SERVER);
	}

	public static PasswordAuthentication requestPasswordAuthentication(String host, InetAddress site, int port,
			String protocol, String prompt, String scheme, URL url, RequestorType reqType) {

		SecurityManager securityManager = System.getSecurityManager();
		if (securityManager != null)
			securityManager.checkPermission(new NetPermission("requestPasswordAuthentication"));
		// The permission check comes first, so a caller without that permission is refused even
		// when no authenticator is installed.
		if (default_authenticator == null)
			return (null);
		return (default_authenticator.requestAuthentication(host, site, port, protocol, prompt, scheme, url, reqType));

	}

	public Authenticator() {

	}

	protected final String getRequestingHost() {
		return req_host;
	}

	protected final InetAddress getRequestingSite() {
		return req_site;
	}

	protected final int getRequestingPort() {
		return req_port;
	}

	protected final String getRequestingProtocol() {
		return req_protocol;
	}

	protected final String getRequestingPrompt() {
		return req_prompt;
	}

	protected final String getRequestingScheme() {
		return req_scheme;
	}

	/**
	 * The default answer of null means no credentials; subclasses override this to supply them.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return null;
	}

	protected URL getRequestingURL() {
		return req_url;
	}

	protected RequestorType getRequestorType() {
		return req_type;
	}

	private synchronized PasswordAuthentication requestAuthentication(String host, InetAddress site, int port,
			String protocol, String prompt, String scheme, URL url, RequestorType reqType) {
		req_host = host;
		req_site = site;
		req_port = port;
		req_protocol = protocol;
		req_prompt = prompt;
		req_scheme = scheme;
		req_url = url;
		req_type = reqType;

		return (getPasswordAuthentication());
	}

}
