/*
 * URL handler bound to one RomizedFile, so each URL it serves opens a connection that reads that
 * file's contents.
 */
package COM.velvivia.io;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens RomizedFileURLConnections onto a single RomizedFile.
 */
class RomizedFileURLStreamHandler extends URLStreamHandler
{
	private RomizedFile _file;
	RomizedFileURLStreamHandler(RomizedFile file)
	{
		_file = file;
	}

	protected URLConnection openConnection(URL url) throws IOException
	{
		return new RomizedFileURLConnection(_file, url);
	}
}
