/*
 * Maps a file name to a MIME type by looking up the text after its last dot in a fixed table of
 * six extensions.
 */
package COM.velvivia.www;

import java.net.FileNameMap;
import java.util.Hashtable;

public class PERCDefaultFileNameMap implements FileNameMap {
	static private Hashtable file_types = new Hashtable();
	static {
		file_types.put("txt","text/plain");
		file_types.put("htm","text/html");
		file_types.put("html","text/html");
		file_types.put("jpg","image/jpeg");
		file_types.put("jpeg","image/jpeg");
		file_types.put("gif","image/gif");
	}
	public String getContentTypeFor(String filename_with_extension) {
		int extension_index = filename_with_extension.lastIndexOf(".");
		// A name with no dot, or one ending in a dot such as "file.", yields null, as does an
		// unknown extension. Matching is case-sensitive, so "a.HTML" finds nothing.
		if ( (extension_index != -1) &&
			(extension_index != filename_with_extension.length()-1) ) {
			String extension = filename_with_extension.substring(extension_index+1);
			return (String)file_types.get(extension);
		}
		return null;
	}
};
