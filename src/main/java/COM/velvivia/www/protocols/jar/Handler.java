package COM.velvivia.www.protocols.jar;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.StringTokenizer;

/**
The Handler class is used to implement the "jar:" handler.
*/
public class Handler extends URLStreamHandler
{
	/**
	@param _url the URL to open
	@return  a instance of JarImpl linked to _url.
	*/
    protected URLConnection openConnection(URL _url) throws IOException
    {
        return new JarImpl(_url);
    }
	/**
	Parses a "jar:" URL specification, resolving it against _url.  Either the specification or the file part of _url must
	contain "!/", otherwise a NullPointerException is thrown.  A relative path is resolved against the entry name that
	follows the last "!/" of the file part of _url.
	@param _url Resolve the path relative to this URL.
	@param _path The URL specification.
	@param _start the index of the first character to parse
	@param _limit the index after the last character to parse
	*/
	protected void parseURL(URL _url, String _path, int _start, int _limit)
	{
		// Tests all of _path, not just _start to _limit, so a "!/" before _start also qualifies.
		if ((_path.indexOf("!/") >= 0) ||
		    ((_url.getFile() != null) && (_url.getFile().indexOf("!/") >= 0)))
		{
			String spec = _path.substring(_start, _limit).replace('\\', '/');
			
			//
			// do not blindly copy pieces from the context URL
			//
			String host = _url.getHost();
			int port = _url.getPort();
			String authority = _url.getAuthority();
			String userInfo = _url.getUserInfo ();
			String query = null;
			// The query runs from the first '?' and is cut off before the authority or path is
			// parsed.
			int queryOffset = spec.indexOf("?");
			if (queryOffset >= 0)
			{
				query = spec.substring(queryOffset+1);
				spec = spec.substring(0, queryOffset);
			}

			// A "//" spec replaces the context authority: "//u@h:80/a" gives userInfo "u", host
			// "h", port 80, authority "u@h:80" and spec "/a". A non-numeric port throws
			// NumberFormatException.
			if (spec.startsWith("//")) // approximation of new authority format
			{
				String authorityPortion = spec.substring(2);
				int hostPathOffset = authorityPortion.indexOf("/");
				spec = "";
				port = -1;
				if(hostPathOffset >= 0) 
				{
					spec = authorityPortion.substring(hostPathOffset);
					authorityPortion = authorityPortion.substring(0, hostPathOffset);
				}
				host = authority = authorityPortion;
				int atOffset = host.indexOf("@");
				if(atOffset >= 0) 
				{
					userInfo = host.substring(0, atOffset);
					host = host.substring(atOffset + 1);
				}
				int portNumberOffset = host.indexOf(":");
				if(portNumberOffset >= 0) 
				{
					port = Integer.parseInt(host.substring(portNumberOffset + 1));
					host = host.substring(0, portNumberOffset);
				}
			}
			if(host == null)
				host = "";
			
			String path = _url.getFile();
			if (path != null)
			{
				// Keeps the context file up to its last '/': "file:/a.jar!/x/y.class" gives
				// "file:/a.jar!/x/".
				if (spec.length() == 0) // use entire URL name as path
				{
					spec = path;
					int slash = spec.lastIndexOf('/');
					if (slash != -1 )
						spec = spec.substring(0, slash + 1);
				}
				else if (spec.charAt(0) != '/') // relative path
				{
					// Both branches below do the same. With _start other than 0 and a context path
					// not starting with '/', a relative spec is left as is.
					if (path.startsWith("/"))
					{
						int jl = path.lastIndexOf("!/");
						String e_name = path.substring(jl);
						e_name = removeRelativeDirectories(e_name, spec);
						// Climbing past the entry root removes the "!/" ("!/" plus "../a" yields
						// "a"), so it is restored.
						if (!e_name.startsWith("!/"))
							e_name = "!/" + e_name;
						spec = path.substring(0, jl) + e_name;
					}
					else if (_start == 0) // ..and not starting with leading '/'
					{
						// Resolves against the entry after the last "!/": "file:/a.jar!/x/y.class"
						// with "../z" gives "file:/a.jar!/z".
						int jl = path.lastIndexOf("!/");
						String e_name = path.substring(jl);
						e_name = removeRelativeDirectories(e_name, spec);
						if (!e_name.startsWith("!/"))
							e_name = "!/" + e_name;
						spec = path.substring(0, jl) + e_name;
					}
				}
			}
			
			// setURL then prefixes this now absolute spec with the jar part of the context file.
			if (spec != null && spec.length() > 0					// spec is path-name
				&& !spec.startsWith("/")			// and not an absolute path, and..
				&& host != null && host.length() > 0)	// there is a host name
				spec = "/" + spec;					// prepend '/'
			
			setURL(_url, _url.getProtocol(), host, port, authority, userInfo, spec, query, _url.getRef());
		}
		else
			throw new NullPointerException("no !/ in spec");
	}
	/**
	A call-back, called from parseURL, to set the parsed components of the URL.  A path starting with a leading '/' is
	taken relative to the jar entry: the current file part of _url up to and including the '!' of its first "!/" is
	prepended to it.
	@param _url 
	@param _protocol 
	@param _host 
	@param _port 
	@param _authority 
	@param _userInfo 
	@param _path 
	@param _query 
	@param _ref 
	*/
	protected void setURL(URL _url, String _protocol, String _host, int _port, String _authority,
	                      String _userInfo, String _path, String _query, String _ref)
	{
		// If there is no "!/", k+1 is 0 and the path is kept. Example: file "file:/a.jar!/x/y"
		// with "/z" gives "file:/a.jar!/z".
		if (_path.startsWith("/"))
		{
			String file = _url.getFile();
			int k = file.indexOf("!/");
			_path = file.substring(0, k+1) + _path;
		}
		
		super.setURL(_url, _protocol, _host, _port, _authority, _userInfo, _path, _query, _ref);
	}
	/**
	Intelligently remove relative directory path specifications from a URL path.
	@param codeSourcePath the current path; any query part and the portion after the last '/' are ignored
	@param spec the relative path
	@return a simplified path
	*/
	private static String removeRelativeDirectories(String codeSourcePath, String spec)
	{
		int q = codeSourcePath.indexOf("?");
		if (q >= 0)
			codeSourcePath = codeSourcePath.substring(0, q);
		int l = codeSourcePath.lastIndexOf("/") + 1;
		String src = codeSourcePath.substring(0, l) + spec;
		StringBuffer result = new StringBuffer(src.length());
		// Delimiters come back as tokens, so each '/' is appended on its own.
		StringTokenizer st = new StringTokenizer(src, "/", true);
		while (st.hasMoreTokens())
		{
			String tok = st.nextToken();
			// ".." drops the trailing '/' and the segment before it: "!/x/y/" becomes "!/x/". On
			// an empty result it is appended literally and stripped below.
			if (tok.equals("..") && result.length() > 0)
			{
				int len = result.length();
				result.deleteCharAt(--len);
				for (--len; len >= 0 && result.charAt(len) != '/'; --len)
					result.deleteCharAt(len);
				if (st.hasMoreTokens())
					tok = st.nextToken();  // skip '/' after ".."
			}
			else if (tok.equals(".") && result.length() != 0)
			{
				if (st.hasMoreTokens())
					tok = st.nextToken(); // skip '/' after "."
			}
			else
				result.append(tok);
		}
		
		src = result.toString();
		while (src.startsWith("../")) // drop leading parent references that could not be resolved
			src = src.substring(3);
		return src;
	}
}
