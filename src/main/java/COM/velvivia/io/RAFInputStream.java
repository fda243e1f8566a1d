/*
 * Wraps a RandomAccessFile as both an InputStream and a DataInput, keeping its own read position
 * in filePointer rather than trusting the file's pointer. Each read locks the RandomAccessFile,
 * seeks it to filePointer, reads, then advances filePointer by the bytes consumed, so several
 * wrappers can share one RandomAccessFile with separate positions. When a typed read throws,
 * filePointer is taken back from the file's real pointer so it reflects what was consumed. close()
 * only drops the reference, and every later call throws "Bad file descriptor".
 */
package COM.velvivia.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Provide an InputStream interface to a RandomAccessFile along with all random access methods.
 * We do this because RandomAccessFile is not an InputStream, and so can't be used where an
 * InputStream is required.
 */
public class RAFInputStream extends InputStream implements DataInput
{
	/**
	 * Position of the next read for this stream; raf's own pointer may be moved by other users of
	 * the same RandomAccessFile between calls.
	 */
	private long filePointer;
	/**
	 * Set to null by close(); each method checks it first and throws IOException when it is null.
	 */
	public RandomAccessFile raf;

	public RAFInputStream(RandomAccessFile raf)
	{
		this.raf = raf;
	}

	public int available() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		// Bytes from the local position to end of file, capped to int: a 5 GB file read from
		// position 0 reports Integer.MAX_VALUE.
		long available = raf.length() - filePointer;

		return (available > Integer.MAX_VALUE)? Integer.MAX_VALUE : (int)available;
	}

	// TODO: not thread-safe against seek*() and read*()
	public synchronized int read() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		int ret = -1;
		synchronized (raf)
		{
			// Seek before every read because another holder of raf may have moved its pointer
			// since this stream last read.
			raf.seek(filePointer);
			ret = raf.read();

			// At end of file raf returns -1 and the position stays where it was.
			if (ret >= 0)
				filePointer++;
		}
		return ret;
	}

	public synchronized void close()
	{
		// Only forgets the reference; the RandomAccessFile itself is not closed and stays usable
		// by its owner.
		raf = null;
	}

	// TODO: not thread-safe against seek*() and read*()
	public synchronized long skip(long amount) throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		
		// Moves only the local position and reads nothing, so skipping past end of file still
		// returns the full amount. A move below zero is undone before throwing: at position 3,
		// skip(-5) restores 3.
		filePointer += amount;
		if (filePointer < 0)
		{
			filePointer -= amount;
			throw new IOException("An attempt was made to move the file pointer before the beginning of the file");
		}
		
		return amount;
	}

	// TODO: not thread-safe against seek*() and read*()
	public synchronized int read(byte[] buf, int off, int len) throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");
		
		int ret = 0;

		synchronized (raf)
		{
			raf.seek(filePointer);
			ret = raf.read(buf, off, len);
		}
		// raf.read gives -1 at end of file and 0 when len is 0; only a positive count advances the
		// position.
		if (ret > 0)
			filePointer += ret;

		return ret;
	}



	/**
	 * Sets only the local position; the next read seeks raf there. Positions past end of file are
	 * accepted.
	 */
	public void seek(long pos) throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		if (pos < 0)
			throw new IOException("Negative seek offset");
		filePointer = pos;
	}

	//	D A T A   I N P U T   I N T E R F A C E   M E T H O D S


	public synchronized byte readByte() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			byte value;

			raf.seek( filePointer );
			try
			{
				value = raf.readByte();
				filePointer++;
			}
			catch (IOException ie)
			{
				// After a failure raf's pointer shows how far the read got, so the local position
				// is copied from it instead of being left at its old value.
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public char readChar() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			char value;

			raf.seek( filePointer );
			try
			{
				value = raf.readChar();
				// A char takes two bytes, so the position moves by 2.
				filePointer += 2;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public double readDouble() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			double value;

			raf.seek( filePointer );
			try
			{
				value = raf.readDouble();
				// A double takes eight bytes.
				filePointer += 8;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public float readFloat() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			float value;

			raf.seek( filePointer );
			try
			{
				value = raf.readFloat();
				filePointer += 4;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public int readInt() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			int value;

			raf.seek( filePointer );
			try
			{
				value = raf.readInt();
				filePointer += 4;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public int readUnsignedByte() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			int value;

			raf.seek( filePointer );
			try
			{
				value = raf.readUnsignedByte();
				filePointer++;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public int readUnsignedShort() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			int value;

			raf.seek( filePointer );
			try
			{
				value = raf.readUnsignedShort();
				filePointer += 2;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public long readLong() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			long value;

			raf.seek( filePointer );
			try
			{
				value = raf.readLong();
				filePointer += 8;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public short readShort() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			short value;

			raf.seek( filePointer );
			try
			{
				value = raf.readShort();
				filePointer += 2;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public boolean readBoolean() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			boolean value;

			raf.seek( filePointer );
			try
			{
				value = raf.readBoolean();
				filePointer++;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public int skipBytes(int len) throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			int value;

			raf.seek( filePointer );
			try
			{
				value = raf.skipBytes(len);
				// raf.skipBytes may skip fewer than len near end of file, so only the count it
				// reports is added.
				filePointer += value;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}

			return value;
		}
	}

	public void readFully(byte[] buf) throws IOException
	{
		readFully(buf, 0, buf.length);
	}

	public void readFully(byte[] buf, int off, int len) throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			raf.seek( filePointer );
			try
			{
				raf.readFully(buf, off, len);
				// raf.readFully either fills all len bytes or throws, so adding len is exact.
				filePointer += len;
			}
			catch (IOException ie)
			{
				filePointer = raf.getFilePointer();
				throw ie;
			}
		}
	}

	public String readLine() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			raf.seek( filePointer );
			try
			{
				return raf.readLine();
			}
			finally
			{
				// A line consumes a variable number of bytes, terminator included, so the position
				// is read back from raf whether readLine returns or throws.
				filePointer = raf.getFilePointer();
			}
		}
	}

	public String readUTF() throws IOException
	{
		if (raf == null)
			throw new IOException("Bad file descriptor");

		synchronized (raf)
		{
			raf.seek( filePointer );
			try
			{
				return raf.readUTF();
			}
			finally
			{
				// Modified UTF-8 has a two-byte length prefix and a variable body; the position is
				// read back from raf in every outcome.
				filePointer = raf.getFilePointer();
			}
		}
	}
}
