/*
 * Serves a local file through the URLConnection interface. connect opens the file named by the URL
 * path and records a single content-length header, and the header getters call connect first when
 * needed. Output is refused, and the permission asked for is read access to the same path. Request
 * properties are kept in a lowercase-keyed table as well as in the superclass.
 */
package COM.velvivia.www.protocols.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownServiceException;
import java.security.Permission;
import java.util.Hashtable;
import java.util.Vector;

public class FileImpl extends URLConnection {
    /**
     * Holds "name:value" strings; connect fills it with one content-length entry.
     */
    private Vector header_fields;
    private InputStream input_stream;
    private Hashtable request_props = new Hashtable();
    
    protected FileImpl(URL url) {
        super(url);
    }

    public void connect() throws IOException {
	synchronized(this) {
	    // The file is opened only once per connection, and later calls return at once.
	    if (connected) return;
	    
	    String urlfile  = url.getFile();
	    File file = new File(urlfile);
	    try {
		input_stream = new FileInputStream(file);
	    } catch (FileNotFoundException fnf) {
		// A path like "/C:/dir/f.txt" fails as given. Without its leading slash it becomes
		// "C:/dir/f.txt", which is used only if it is absolute on this platform; otherwise the
		// original not-found error is rethrown.
		if (url.getFile().startsWith("/")) {
		    file = new File(url.getFile().substring(1));
		    if (file.isAbsolute())
			input_stream = new FileInputStream(file);
		    else throw fnf;
		} else throw fnf;
	    }
	    
	    header_fields = new Vector();
	    // The length comes from whichever File was finally opened, so a 1024-byte file gives
	    // "content-length:1024".
	    header_fields.addElement("content-length:"+Long.toString(file.length()));
	    connected = true;
	}
    }

    public InputStream getInputStream() throws IOException {
	synchronized(this) {
	    if (!connected)
		connect();
	}
	
	input_stream = new BufferedInputStream(input_stream);
        return input_stream;
    }
    public OutputStream getOutputStream() throws IOException {
        throw new UnknownServiceException("protocol doesn't support output");
    }

    public String getHeaderField(int n) {
	synchronized(this) {
	    if (!connected)
		try {
		    connect();
		} catch (IOException e) { return null; }
	}
	String spec;
        try {
            spec = (String)header_fields.elementAt(n);
        } catch (IndexOutOfBoundsException e) { return null; }
        // Index 0 gives the text after the first colon, such as "1024", and an index out of range
        // gives null.
        return spec.substring(spec.indexOf(':')+1);
    }
    
    public String getHeaderField(String name) {
        // Names match case-insensitively because both the name and each stored entry are
        // lowercased. The appended colon keeps "content" from matching "content-length".
        name = name.toLowerCase()+":";
	String result = "";
	synchronized(this) {
	    if (!connected)
		try {
		    connect();
		} catch (IOException e) { return null; }
	}
	
	for (int i=0;i<header_fields.size();i++) {
	    String e = (String)header_fields.elementAt(i);
	    e = e.toLowerCase();
	    if (e.startsWith(name)) {
		// Entries with the same name are joined with ", ". If nothing matches, the result stays
		// empty and null is returned.
		if (!result.equals("")) result += ", ";
		result += e.substring(e.indexOf(':')+1);
	    }
	}
	if (result.equals(""))
	    return null;
	return result;
    }
    
    public String getHeaderFieldKey(int n) {
	synchronized(this) {
	    if (!connected)
		try {
		    connect();
		} catch (IOException e) { return null; }
	}
	String spec;
        try {
            spec = (String)header_fields.elementAt(n);
        } catch (IndexOutOfBoundsException e) { return null; }
        // Gives the part before the colon, such as "content-length" for index 0.
        return spec.substring(0,spec.indexOf(':'));
    }

    public String getRequestProperty(String key) {
        // Keys are lowercased both when stored and when looked up, so "Accept" and "accept" name
        // the same property.
        return (String)request_props.get(key.toLowerCase());
    }
    public void setRequestProperty(String key, String val) {
	synchronized(this) {
	    // The superclass call runs first, so if it throws, the local table is left unchanged.
	    super.setRequestProperty(key, val);
	}
        request_props.put(key.toLowerCase(), val);
    }
    
    public Permission getPermission() throws IOException {
        // URL slashes become the platform separator, so "/tmp/a.txt" becomes "\tmp\a.txt" on
        // Windows.
        return new FilePermission(url.getFile().replace('/', File.separatorChar), "read");
    }
}
