/*
 * Byte-array stream over a romized file's contents that adds file-like getFilePointer, length and
 * seek on ByteArrayInputStream's buf and pos.
 */
package COM.velvivia.io;

import java.io.ByteArrayInputStream;

public class RomizedFileInputStream extends ByteArrayInputStream
{
		RomizedFileInputStream(byte[] array)
		{
			super(array);
		}

		public long getFilePointer()
		{
			// Bytes consumed so far: length 10 with 4 available gives 6.
			return buf.length - available();
		}

		public long length()
		{
			return buf.length;
		}

		public void seek(long p)
		{
			pos = (int)p;
		}

		// Clamps the requested length to the bytes still available
		public synchronized int read(byte[] b, int off, int len)
		{
			int availbytes = available();

			if (availbytes < len)
				len = availbytes;

			return super.read(b, off, len);
		}
}
