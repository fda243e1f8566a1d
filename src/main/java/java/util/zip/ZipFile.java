/*
 * Reads ZIP archives by parsing each file's central directory once into a compacted byte array
 * shared by every ZipFile opened on the same File. The constructor obtains a reference-counted
 * SharedArchive from a static cache. getEntry and entries build ZipEntry objects from the
 * compacted records, and getInputStream opens a raw stream, skips to the entry's local header and
 * lets ZipInputStream decode from there. close releases the shared archive, closes the streams
 * this instance handed out that are still open, and may delete the file; after it, every accessor
 * throws IllegalStateException.
 */
package java.util.zip;

import COM.velvivia.io.RAFInputStream;
import COM.velvivia.util.VelviViaSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

public class ZipFile implements ZipConstants {
    public static final int OPEN_READ = 1;
    public static final int OPEN_DELETE = 4;

    private SharedArchive sharedArchive;
    private String name;

    /**
     * Set only when the File's runtime class has the exact name tested in the constructor; while
     * non-null, raw streams come from the File's URL connection instead of the shared
     * RandomAccessFile.
     */
    File _file;

    /**
     * Used as a weak set of open ZipFileInputStreams (values are always null), so close can shut
     * streams callers forgot, while dropped streams can still be collected.
     */
    private WeakHashMap openStreams = new WeakHashMap();
    /**
     * True only when the delete attempted at open time failed, so close tries again.
     */
    private boolean deleteOnClose;

    public ZipFile(String name) throws IOException {
        this(new File(name), OPEN_READ);
    }
    
    public ZipFile(File file) throws ZipException, IOException {
        this(file, OPEN_READ);
    }

    public ZipFile(File file, int mode) throws IOException {
	if(file != null) {
	    if(file.getClass().getName().equals("COM.velvivia.io.RomizedFile")) 
		_file = file;
	}
	
        // Only 1 (read) and 5 (read plus delete) pass; for example mode 4 fails with "Illegal
        // mode: 0x4".
        if ((mode != OPEN_READ && mode != (OPEN_READ | OPEN_DELETE))) {
            throw new IllegalArgumentException("Illegal mode: 0x"+
                                               Integer.toHexString(mode));
        }
            
        try {
            name = file.getPath();
            sharedArchive = SharedArchive.get(file);
        } catch(FileNotFoundException e) {
	  throw new ZipException("The system cannot find the file specified (" + file.getPath() + ")");
	} catch(IOException e) {
	  throw new ZipException("error in opening zip file");
        } finally {
            // Runs even when opening failed, so a delete-mode file is removed at once either way;
            // the open archive keeps its own handle for reading.
            file.lastModified();
            if ((mode & OPEN_DELETE) == OPEN_DELETE)
                deleteOnClose = !(new File(name)).delete();
        }
    }

    public ZipEntry getEntry(String name) {
        if (sharedArchive == null)
            throw new IllegalStateException("zip file closed");

        if (name == null)
            throw new NullPointerException("name");

        return sharedArchive.getEntry(name);
    }

    public InputStream getInputStream(ZipEntry entry) throws IOException {
        if (sharedArchive == null)
            throw new IllegalStateException("zip file closed");

        // Source covers the whole archive, not one entry.
        InputStream src = getInputStream();

        // Moves the source to the entry's local file header using the offset kept in the compacted
        // record; getNextEntry then reads that header, so the returned stream yields only this
        // entry's data.
        src.skip(sharedArchive.localHeaderOffset(entry));
        
        ZipInputStream zin = new ZipInputStream(src);
        zin.getNextEntry();

        return zin;
    }

    public String getName() {
        return name;
    }

    public Enumeration<? extends ZipEntry> entries() {
        if (sharedArchive == null)
            throw new IllegalStateException("zip file closed");

        return sharedArchive.entries(this);
    }

    public void close() throws IOException {
        if (sharedArchive != null) {
            // Nulling the field makes a second close a no-op and makes the other accessors throw.
            sharedArchive.release(); sharedArchive = null;
            synchronized(openStreams) {
                Iterator iter = openStreams.keySet().iterator();
                while (iter.hasNext()) {
                    InputStream is = (InputStream) iter.next();
                    // Removed through the iterator first, so the stream's own close finds nothing
                    // left to remove in the map being iterated.
                    iter.remove();
                    is.close();
                }
            }
            if (deleteOnClose) (new File(name)).delete();
        }
    }
    
    public int size() {
        if (sharedArchive == null)
            throw new IllegalStateException("zip file closed");

        return sharedArchive.numEntries();
    }

    protected void finalize() throws IOException {
        close();
    }

    InputStream getInputStream() throws IOException {
	if(_file != null)  {
	    return(_file.toURL().openConnection().getInputStream());
	}
	    
        // Only these wrapped streams are tracked for close; streams from the URL branch above are
        // not.
        return new ZipFileInputStream(sharedArchive.getInputStream());
    }

    /**
     * Registers itself on construction and deregisters on close, which keeps openStreams to the
     * streams still open.
     */
    private class ZipFileInputStream extends FilterInputStream {
        ZipFileInputStream(InputStream in) {
            super(in);
            synchronized(openStreams) {
                openStreams.put(this, null);
            }
        }

        public void close() throws IOException {
            super.close();
            synchronized(openStreams) {
                openStreams.remove(this);
            }
        }
    }

    /**
     * Holds one parsed archive per File, counted by shareCount; while in use the static map holds
     * it strongly, and after the last release only softly, so a later open can reuse the parsed
     * directory unless memory pressure collected it.
     */
    static class SharedArchive {

	/**
	 * Placeholders set on every entry built here; the real bytes and comment come from
	 * extraDataFor and commentFor.
	 */
	static final byte[] EXTRA_DATA_PENDING = new byte[0];
	static final String COMMENT_PENDING = new String("");

	private static HashMap archives = new HashMap();

        private File file;
        private RandomAccessFile raf;
        /**
         * After construction, a run of compacted records: the 31-byte fixed part laid out by the
         * offsets below, then name, extra and comment bytes.
         */
        byte[] cd;
        private int numEntries;
        /**
         * Open-addressing table with twice as many slots as the end header declares, filled by
         * bucket; cdPositions and nameLengths share its indexes.
         */
        private String[] entryNames;
        private int[] cdPositions;
        private int[] nameLengths;
        private int shareCount;

   long lastModified, size;


 // the layout of a compacted central directory record
        private static final int INDEX_OFFSET             = 0;
        private static final int VERSION_OFFSET           = INDEX_OFFSET + 4;
        private static final int FLAGS_OFFSET             = VERSION_OFFSET + 1;
        private static final int METHOD_OFFSET            = FLAGS_OFFSET + 1;
        private static final int TIME_OFFSET              = METHOD_OFFSET + 1;
        private static final int CRC_OFFSET               = TIME_OFFSET + 4;
        private static final int CSIZE_OFFSET             = CRC_OFFSET + 4;
        private static final int SIZE_OFFSET              = CSIZE_OFFSET + 4;
        private static final int EXTRA_LENGTH_OFFSET      = SIZE_OFFSET + 4;
        private static final int COMMENT_LENGTH_OFFSET    = EXTRA_LENGTH_OFFSET + 2;
        private static final int LOCAL_FILE_HEADER_OFFSET = COMMENT_LENGTH_OFFSET + 2;
        /**
         * 4+1+1+1+4+4+4+4+2+2+4 gives 31 bytes before the name; the central header's 46 bytes
         * shrink to these 31.
         */
        private static final int NAME_OFFSET              = LOCAL_FILE_HEADER_OFFSET + 4;

        private SharedArchive(File file) throws IOException {
            this.file = file;
            this.raf = new RandomAccessFile(file, "r");

            lastModified = file.lastModified();
            size = file.length();

            byte[] buf = new byte[1024];

            try {
                // The end record is at least 22 bytes, signature included, so a signature can
                // start no later than length-22; eocdpos marks the end of the window searched, and
                // the signature's last byte may lie just before it.
                long eocdpos = raf.length() - 18;
                if (eocdpos < 0)
		  throw new ZipException("error in opening zip file");

                int len, alen, slen;
                // Each read covers the 1024 bytes before eocdpos, or everything from the start if
                // fewer remain.
                if (eocdpos < 1024) {
                    raf.seek(0);
                    len = (int) eocdpos;
                } else {
                    raf.seek(eocdpos - 1024);
                    len = 1024;
                }

                scan:
                for (;;) {
                    raf.readFully(buf, 0, len);
                    // Last start in the buffer where all four signature bytes still fit.
                    int sigpos = len - 4;

                    // search backwards for the end of central directory signature
                    for (;;) {
                        if (sigpos < 0) {
                            if (eocdpos - len <= 0)
			      throw new ZipException("error in opening zip file");
                            
                            // Steps back 1021 rather than 1024 so chunks overlap by 3 bytes and a
                            // signature split across a boundary is still seen. For a 3000-byte
                            // file the windows are [1958,2982), [937,1961), then [0,940), and then
                            // the search fails.
                            if (eocdpos - len < 1021) {
                                len = (int) (eocdpos - len) + 3;
                                eocdpos = len;
                            } else {
                                eocdpos -= 1021;
                            }
                            
                            raf.seek(eocdpos - len);
                            continue scan;
                        }
                        if (buf[sigpos] == 0x50 && buf[sigpos+1] == 0x4b &&
                            buf[sigpos+2] == 0x5 && buf[sigpos+3] == 0x6)
                            break;
                        sigpos--;
                    }
                    
                    // Skips the signature and three 2-byte disk and count fields to reach total
                    // entries, directory size and directory offset, all little-endian.
                    raf.seek(eocdpos - (len - sigpos) + 10);
                    raf.readFully(buf, 0, 10);

                    numEntries = (buf[1] & 0xff) << 8 | (buf[0] & 0xff);
                    // The shifts are done in int, so a size or offset with its top bit set turns
                    // negative and fails the check below.
                    long cdsize = (buf[5] & 0xff) << 24 | (buf[4] & 0xff) << 16 |
                                  (buf[3] & 0xff) << 8 | (buf[2] & 0xff);
                    long cdpos = (buf[9] & 0xff) << 24 | (buf[8] & 0xff) << 16 |
                                 (buf[7] & 0xff) << 8 | (buf[6] & 0xff);

                    long flen = raf.length();
                    if (cdsize < 0 || cdpos < 0 || cdsize > Integer.MAX_VALUE - 4 ||
                        cdsize > flen - 4 || cdpos > flen - 4 - cdsize)
                      throw new ZipException("invalid END header (bad central directory size or offset)");

                    // The extra 4 bytes take the signature that follows the directory; the
                    // compaction loop stops when it sees an end signature there.
                    cd = new byte[(int)cdsize + 4];
                    
                    raf.seek(cdpos);
                    raf.readFully(cd);
                    break;
                }


		// compact the central directory in place: a 31-byte fixed record
		// followed by the name, extra and comment fields of each entry
		entryNames = new String[numEntries*2];
		cdPositions = new int[entryNames.length];
		nameLengths = new int[entryNames.length];

		// pos reads original headers and wpos writes compacted records in the same array; each
		// record shrinks, so wpos never passes pos.
		int pos = 0, wpos = 0, count = 0;
		for (;;) {
		    if (pos + 4 > cd.length)
		      throw new ZipException("invalid CEN header (bad header size)");
		    // Reserves the record's first 4 bytes, first for the name length and later for the
		    // bucket index.
		    int spos = wpos; wpos += 4;
		    int sig = (cd[pos++] & 0xff) << 24 |
		      (cd[pos++] & 0xff) << 16 |
		      (cd[pos++] & 0xff) << 8 |
		      (cd[pos++] & 0xff);
		    // An end signature as the very first record is not accepted, so an archive with no
		    // entries fails with the bad-signature error; every archive that opens has numEntries
		    // of at least 1.
		    if (sig == 0x504b0506 && pos != 4) 
		      break;		    
		    if (sig != 0x504b0102) 
		      throw new ZipException("invalid CEN header (bad signature)");
		    if (++count > numEntries)
		      throw new ZipException("invalid CEN header (bad entry count)");
		    // 42 is the rest of the 46-byte central header after its signature.
		    if (pos + 42 > cd.length)
		      throw new ZipException("invalid CEN header (bad header size)");

		    // Drops the version-made-by field and keeps only the low byte of version-needed, flags
		    // and method.
		    pos += 2;
		    cd[wpos++] = cd[pos++];
		    pos++;
		    cd[wpos++] = cd[pos++];
		    pos++;
		    cd[wpos++] = cd[pos++];
		    pos++;
		    if ((cd[wpos-1] != ZipEntry.STORED) &&
			(cd[wpos-1] != ZipEntry.DEFLATED)) {
		      throw new ZipException("Unknown compression method");
		    }

           // time, crc, compressed and uncompressed size
		    VelviViaSystem.arraycopyB(cd, pos, cd, wpos, 16); 
		    pos += 16;  wpos += 16;		    
		    // the name length is kept at the record start for now
		    cd[spos] = cd[pos++];
		    cd[spos + 1] = cd[pos++];
		    int fnlen=cd[spos] & 0xff;
		    fnlen += (cd[spos + 1] & 0xff) << 8;
		    cd[wpos++] = cd[pos++];
		    alen=cd[wpos-1] & 0xff;
		    cd[wpos++] = cd[pos++];
		    alen += (cd[wpos-1] & 0xff) << 8;
		    cd[wpos++] = cd[pos++];
		    slen=cd[wpos-1] & 0xff;
		    cd[wpos++] = cd[pos++];
		    slen += (cd[wpos-1] & 0xff) << 8;
		    // Skips disk start, internal attributes and external attributes (2+2+4 bytes).
		    pos += 8;
		    // The 4 is the local header offset, copied together with the name, extra and comment
		    // that follow it.
		    len = 4 + fnlen + alen + slen;
		    if (len > cd.length - pos)
		      throw new ZipException("invalid CEN header (bad field length)");
		    VelviViaSystem.arraycopyB(cd, pos, cd, wpos, len);
		    pos += len;
		    wpos += len;
                }

		// Trims the 4 bytes reserved when the loop met the end signature.
		byte[] newCd = new byte[wpos-4]; 
		VelviViaSystem.arraycopyB(cd, 0, newCd, 0, newCd.length);
		cd = newCd;
		pos = 0;
		while (pos < cd.length) {
		    int nlen = (cd[pos + INDEX_OFFSET + 0] & 0xff) +
		      ((cd[pos + INDEX_OFFSET + 0 + 1] & 0xff) << 8);
		    int offset = pos + NAME_OFFSET;
		    String name = makeString(cd, offset, nlen);
		    
		    // A duplicate name finds its earlier slot, so lookups see the later record while the
		    // enumeration still visits both records.
		    int index = bucket(name);
		    entryNames[index] = name;
		    cdPositions[index] = pos;
		    nameLengths[index] = nlen;

		    // replace the name length at the record start with the bucket index
		    cd[pos + INDEX_OFFSET + 0] = (byte)((index >> 0) & 0xFF);
		    cd[pos + INDEX_OFFSET + 0 + 1] = (byte)((index >> 8) & 0xFF);
		    cd[pos + INDEX_OFFSET + 0 + 2] = (byte)((index >> 16) & 0xFF);
		    cd[pos + INDEX_OFFSET + 0 + 3] = (byte)((index >> 24) & 0xFF);

                    // A 5-byte name with no extra or comment gives a 36-byte record.
                    pos += 31 + nlen
		      +(cd[pos + EXTRA_LENGTH_OFFSET + 0] & 0xff) +
		      ((cd[pos + EXTRA_LENGTH_OFFSET + 0 + 1] & 0xff) << 8)
		      +(cd[pos + COMMENT_LENGTH_OFFSET + 0] & 0xff) +
		      ((cd[pos + COMMENT_LENGTH_OFFSET + 0 + 1] & 0xff) << 8);
		}

	    } catch(IOException x) {
                // Closes the file only on failure; on success the handle stays open for the entry
                // streams.
                raf.close();
                throw x;
            }
        }
        
        /**
         * The class lock is the one taken by the static get, so counting and map updates never
         * interleave with a concurrent open.
         */
        public synchronized void release() throws IOException {
            synchronized (SharedArchive.class) {
                if (--shareCount == 0) {
                    raf.close(); raf = null;
                    // The map may already hold a newer instance for this File, built after a size
                    // or time change, which must not be replaced.
                    if (archives.get(file) == this)
                        archives.put(file, new SoftReference(this));
                }
            }
        }

        public InputStream getInputStream() {
            return new RAFInputStream(raf);
        }

        public int numEntries() {
            return numEntries;
        }

        /**
         * bucket stops at a matching or empty slot, so an empty slot means the name is absent.
         */
        public ZipEntry getEntry(String name) {
	    int index = bucket(name);
	    if(entryNames[index] == null) {
		// Lets a directory stored as "dir/" be found as "dir"; the returned entry keeps the name
		// asked for.
		if(!name.endsWith("/")) {
		    ZipEntry entry = getEntry(name + '/');
		    if(entry != null) {
			entry.name = name;
			return entry;
		    }
		}

		return null;
	    } else {
		int pos = cdPositions[index];
                ZipEntry entry = new ZipEntry();

		entry.sharedArchive = this;
		entry.name = entryNames[index];

		entry.setExtra(EXTRA_DATA_PENDING);
                entry.setComment(COMMENT_PENDING);
		// Raw little-endian values from the record, as stored in the central directory.
		entry.time = 
		  (cd[pos + TIME_OFFSET] & 0xff) +
		  ((cd[pos + TIME_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + TIME_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + TIME_OFFSET + 3] & 0xff) << 24);

		entry.crc = 
		  (cd[pos + CRC_OFFSET] & 0xff) +
		  ((cd[pos + CRC_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + CRC_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + CRC_OFFSET + 3] & 0xff) << 24);

		entry.csize = 
		  (cd[pos + CSIZE_OFFSET] & 0xff) +
		  ((cd[pos + CSIZE_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + CSIZE_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + CSIZE_OFFSET + 3] & 0xff) << 24);

		entry.size = 
		  (cd[pos + SIZE_OFFSET] & 0xff) +
		  ((cd[pos + SIZE_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + SIZE_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + SIZE_OFFSET + 3] & 0xff) << 24);

		entry.version = (short)(cd[pos + VERSION_OFFSET] & 0xff);
		entry.method = (byte)(cd[pos + METHOD_OFFSET] & 0xff);
		entry.flag = (byte)(cd[pos + FLAGS_OFFSET] & 0xff);
		
		return entry;
	    }
        }

        public Enumeration entries(ZipFile zipFile) {
                return new EntryEnumeration(zipFile);
        }

        /**
         * Walks the compacted records in file order, taking each name from the table through the
         * index written in the record's first 4 bytes.
         */
        private class EntryEnumeration implements Enumeration {
            private ZipFile zf;
            private int pos;

            public EntryEnumeration(ZipFile zf) {
                this.zf = zf;
            }

            /**
             * Checks the ZipFile's own field, so an enumeration fails once its ZipFile is closed,
             * even if other holders keep the archive alive.
             */
            public boolean hasMoreElements() {
                if (zf.sharedArchive == null)
                    throw new IllegalStateException("zip file closed");
                if (pos < cd.length)
                    return true;
                else
                    return false;
            }

            public Object nextElement() {
                if (!hasMoreElements())
                    throw new NoSuchElementException();

		int index = (cd[pos + INDEX_OFFSET + 0] & 0xff) +
		  ((cd[pos + INDEX_OFFSET + 0 + 1] & 0xff) << 8) +
		  ((cd[pos + INDEX_OFFSET + 0 + 2] & 0xff) << 16) +
		  ((cd[pos + INDEX_OFFSET + 0 + 3] & 0xff) << 24);
                ZipEntry entry = new ZipEntry();

		entry.sharedArchive = SharedArchive.this;
		entry.name = entryNames[index];
		entry.setExtra(EXTRA_DATA_PENDING);
                entry.setComment(COMMENT_PENDING);

		entry.time = 
		  (cd[pos + TIME_OFFSET] & 0xff) +
		  ((cd[pos + TIME_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + TIME_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + TIME_OFFSET + 3] & 0xff) << 24);

		entry.crc = 
		  (cd[pos + CRC_OFFSET] & 0xff) +
		  ((cd[pos + CRC_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + CRC_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + CRC_OFFSET + 3] & 0xff) << 24);

		entry.csize = 
		  (cd[pos + CSIZE_OFFSET] & 0xff) +
		  ((cd[pos + CSIZE_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + CSIZE_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + CSIZE_OFFSET + 3] & 0xff) << 24);

		entry.size = 
		  (cd[pos + SIZE_OFFSET] & 0xff) +
		  ((cd[pos + SIZE_OFFSET + 1] & 0xff) << 8) +
		  ((cd[pos + SIZE_OFFSET + 2] & 0xff) << 16) +
		  ((cd[pos + SIZE_OFFSET + 3] & 0xff) << 24);

		entry.version = (short)(cd[pos + VERSION_OFFSET] & 0xff);
		entry.method = (byte)(cd[pos + METHOD_OFFSET] & 0xff);
		entry.flag = (byte)(cd[pos + FLAGS_OFFSET] & 0xff);
		
		int alen = (cd[pos + EXTRA_LENGTH_OFFSET + 0] & 0xff) +
		  ((cd[pos + EXTRA_LENGTH_OFFSET + 0 + 1] & 0xff) << 8);
		int slen = (cd[pos + COMMENT_LENGTH_OFFSET + 0] & 0xff) +
		  ((cd[pos + COMMENT_LENGTH_OFFSET + 0 + 1] & 0xff) << 8);
		// Record length is 31 plus the name, extra and comment lengths, matching the constructor's
		// pass.
		pos += 31 + nameLengths[index] + alen + slen;


              return entry;
            }
        }

        /**
         * Static synchronized, so it shares the class lock used by release.
         */
        public static synchronized SharedArchive get(File file) 
            throws IOException {
            SharedArchive sa = null;
            Object ref = archives.get(file);
            if (ref instanceof SoftReference) {
                sa = (SharedArchive) ((SoftReference) ref).get();
            } else {
                sa = (SharedArchive) ref;
            }

            // A cached parse is dropped when the file's time or length has changed since it was
            // read.
            if (sa != null) {
                if (sa.lastModified != file.lastModified() ||
                    sa.size != file.length())
                    sa = null;
            }

            // Three cases: parse anew, reopen a released archive's file, or reuse an open one.
            if (sa == null)
                sa = new SharedArchive(file);
            else if (sa.raf == null) 
                sa.raf = new RandomAccessFile(file, "r");
	    else {
	        // check the read privilege of the file when using the cached copy
	        SecurityManager s = System.getSecurityManager();
		if (s != null) s.checkRead(file.getPath());
		if (!file.exists()) throw new FileNotFoundException(file.getPath());
	    }
		

            // Every successful get must be matched by one release before the file is closed.
            sa.shareCount++;
            archives.put(file, sa);
            return sa;
        }

	private static native String makeString(byte[] cd, int offset, int length);

        /**
         * Four little-endian bytes at the local header offset.
         */
        public int localHeaderOffset(ZipEntry entry) {
            int pos = cdPosition(entry);
	    return (cd[pos + LOCAL_FILE_HEADER_OFFSET + 0] & 0xff) +
	      ((cd[pos + LOCAL_FILE_HEADER_OFFSET + 0 + 1] & 0xff) << 8) +
	      ((cd[pos + LOCAL_FILE_HEADER_OFFSET + 0 + 2] & 0xff) << 16) +
	      ((cd[pos + LOCAL_FILE_HEADER_OFFSET + 0 + 3] & 0xff) << 24);
        }

        public byte[] extraDataFor(ZipEntry entry) {
            int pos = cdPosition(entry);
	    int alen = (cd[pos + EXTRA_LENGTH_OFFSET + 0] & 0xff) +
	      ((cd[pos + EXTRA_LENGTH_OFFSET + 0 + 1] & 0xff) << 8);
	    // A zero length gives null rather than an empty array.
	    if (alen == 0) return null;
	    byte[] extra = new byte[alen];
	    VelviViaSystem.arraycopyB(
		cd, pos + NAME_OFFSET + nameLengths[bucket(entry.getName())], extra, 0, alen);	    
	    return extra; 
        }

        public String commentFor(ZipEntry entry) {
            int pos = cdPosition(entry);
	    
	    int slen = (cd[pos + COMMENT_LENGTH_OFFSET + 0] & 0xff) +
	      ((cd[pos + COMMENT_LENGTH_OFFSET + 0 + 1] & 0xff) << 8);
	    if (slen == 0) return null;

	    int alen = (cd[pos + EXTRA_LENGTH_OFFSET + 0] & 0xff) +
	      ((cd[pos + EXTRA_LENGTH_OFFSET + 0 + 1] & 0xff) << 8);
	    // The comment follows the name and extra bytes.
	    int offset = pos + NAME_OFFSET + nameLengths[bucket(entry.getName())] + alen;
	   
	    return makeString(cd, offset, slen);
        }

	private int cdPosition(ZipEntry entry) {
	    int index = bucket(entry.getName());
	    // Returns -1 when the name is not in the table.
	    return entryNames[index] == null ? -1 : cdPositions[index];
	}

	/**
	 * Linear probing from hash modulo table size, wrapping to 0; it stops at the first slot that
	 * is empty or holds an equal name.
	 */
	private int bucket(String key) {
	    int h = key.hashCode(); if (h < 0) h = -h;
	    int index = h % entryNames.length;

	    /* Attempt to find the key in the table.
	       If it's not there, we'll find an open slot for it. */
	    while (entryNames[index] != null 
		   && !entryNames[index].equals(key)) 
            {
		index++;
		if (index == entryNames.length) {
		    index = 0;
		}
	    }
	    return index;
        }
    }
}
