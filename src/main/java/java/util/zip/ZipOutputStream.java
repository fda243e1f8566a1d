/*
 * Writes a ZIP archive to an underlying stream, one entry at a time. putNextEntry writes an
 * entry's local header and records where it starts. write then sends the entry's data either
 * straight to the stream (stored) or through the inherited deflater. closeEntry checks sizes and
 * CRC, writes a data descriptor when needed and appends the entry's central directory record to an
 * in-memory buffer. finish closes the last entry and writes that buffer followed by the end
 * record, and close calls finish before closing the underlying stream; the fields crc, ze,
 * centralDirOff and central carry state across all these calls.
 */
package java.util.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * ZIP数据流。<br>
 */
public
class ZipOutputStream extends DeflaterOutputStream implements ZipConstants {
    /**
     * Archive comment written at the end of finish; setComment keeps it non-null.
     */
    private String zipFileComment = "";
    
    /** 
     * 此ZIP流的默认压缩方法。
     * @see java.util.zip.ZipEntry#setMethod
     */
    private int method = DEFLATED;
    
    //ZIP流需要知道可变编号的条目，因此需要维护一个所有的条目列表。
    private Hashtable entries;
    
    
    /** 写入的ZIP条目数量 */
    private int numEntries;
    
    /** 现在的ZIP条目 */
    private ZipEntry ze;
    
    /** 输出流的CRC-32。 */
    private CRC32 crc;  
    /**
     * Running count of bytes written to the underlying stream, so it holds each local header's
     * offset when putNextEntry records it and the central directory's start when finish writes it.
     */
    private long centralDirOff;
    
    //为中央目录分配缓冲区，并在关闭之前将其写出。
    private ByteArrayOutputStream central = new ByteArrayOutputStream();
    
    /**
     * Level applied to the deflater in putNextEntry, so it only affects entries started after
     * setLevel.
     */
    private int level;
    
    /**
     * 当前STORED条目已写入的字节数
     */
    private int zeBytesWritten;
    
    //
    // 所有的这些数字都是小端的
    //
    private static final int MIN_ATTRS_VERSION = 20;
    
    /**
     * 压缩写入ZIP条目的方法。
     */
    public final static int DEFLATED   = 8;
    
    /**
     * 不采取任何压缩的情况下写入ZIP条目的方法。
     */
    public final static int  STORED     = 0;
    
    
    /** 
     * 返回一个新的ZIP数据流
     */
    public ZipOutputStream(OutputStream out) {
        // Level 6 with nowrap true gives raw deflate data with no zlib header or checksum, which
        // is the form ZIP entry data takes.
        super(out, new Deflater(6, true));
        level = 6;
        crc = new CRC32();
        entries = new Hashtable();
        oneByte = new byte[1];
    }
    
    /**
     * 写入字节数组的一部分到当前ZIP条目数据
     */
    public synchronized void write(byte[] b, int off, int len)
        throws IOException
    {
        // close sets crc to null, so it serves as the closed marker for write, closeEntry and
        // finish.
        if (crc == null) {
            throw new IOException("Stream closed");
        }
        if (off + len > b.length || off < 0 || len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (ze == null) {
            throw new ZipException("no current ZIP entry");
        }
        // Stored data bypasses the deflater, so its bytes are counted here; deflated bytes are
        // counted later from the deflater's output total in closeEntry.
        if (ze.method == STORED) {
            out.write(b, off, len);
            
            centralDirOff += len;
            zeBytesWritten += len;
        } else {
            super.write(b, off, len);
        }
        // The CRC is taken over the uncompressed input for both methods.
        crc.update(b, off, len);
    }
    
    
    /**
     * 关闭ZIP文件。关闭此流以及底层OutputStream。
     */
    public void close() throws IOException {
        // A second close returns quietly instead of failing in finish.
        if (crc == null) {
            return;
        }
        finish();
        super.close();
        crc = null;
    }
    
    /**
     * 设置ZIP文件评论。
     * @param comment the comment string
     * @exception IllegalArgumentException if the comment is null or its
     * length is greater than 0xFFFF
     */
    public void setComment(String comment) {
        // The limit counts chars, while finish writes the comment as ASCII bytes behind a two-byte
        // length.
        if (comment == null || comment.length() > 0xffff) {
            throw new IllegalArgumentException();
        }
        zipFileComment = comment;
    }
    
    /**
     * 设置此ZIP输出流的默认压缩方法。
     * 如果在创建每个ZIP条目时未使用ZIP实体，
     * 则使用此方法。
     * @param method 可以是 DEFLATED 或者 STORED
     * @see java.util.zip.ZipOutputStream#DEFLATED
     * @see java.util.zip.ZipOutputStream#STORED
     * @see java.util.zip.ZipEntry#setMethod
     */
    public void setMethod(int method) {
        if (method != DEFLATED && method != STORED) {
            throw new IllegalArgumentException();
        }
        this.method = method;
    }
    
    /**
     * 设置压缩级别。新条目使用此压缩级别。
     * @see java.util.zip.Deflater
     */
    public void setLevel(int level) {
        // -1 is accepted besides 0 to 9, matching Deflater's default level.
        if (level < -1 ||
            level > 9) {
            throw new IllegalArgumentException("invalid compression level");
        }
        this.level = level;
    }
    
    /**
     * 开启新ZIP条目并将条目数据写入底层流。
     */
    public void putNextEntry(ZipEntry e) throws IOException {
        // Closing the previous entry first means its data descriptor and central record are done
        // before this local header starts.
        closeEntry(); // 这个条目已完成
        // Names are the keys of entries, so each name can be used once per archive; when this
        // throws, ze is already null from closeEntry.
        if (entries.containsKey(e.getName())) {
            throw new ZipException("duplicate entry: " + e.getName());
        }
        ze = e;
        if (ze.method == -1) {
            ze.setMethod(method);
        }
        // For stored entries the two sizes must match, so a missing one is copied from the other;
        // for example size 50 with csize -1 becomes csize 50, while both -1 stay missing and fail
        // the check below.
        if (ze.method == STORED && ze.csize == -1) {
            ze.csize = ze.size;
        }
        if (ze.method == STORED && ze.size == -1) {
            ze.size = ze.csize;
        }
        if (ze.method == STORED && ze.size != ze.csize) {
            // ze is cleared before throwing so a later closeEntry does not try to finish this
            // rejected entry.
            ze = null;
            throw new ZipException("STORED entry where compressed != uncompressed size");
        }
        if (ze.method == STORED && (ze.size == -1 || ze.csize == -1 || ze.crc == -1)) {
            ze = null;
            throw new ZipException("STORED entry missing size, compressed size, or crc-32");
        }
        // Deflated entries missing the CRC or a size get flag bit 3, which leaves zeros in the
        // local header and writes the real values in a data descriptor after the data.
        if (ze.method != STORED && (ze.crc == -1 || ze.csize <= -1 || ze.size <= -1)) {
            ze.flag = 8;
        } else {
            ze.flag = 0;
        }
        // reset clears the deflater's input and output totals, which closeEntry compares with the
        // declared sizes and adds to centralDirOff.
        def.reset();
        if (ze.method != STORED) {
            def.setLevel(level);
        }
        // Write local header
        out.write(80);
        // With the 80 before it, these bytes form the ZIP local header signature PK\3\4; each
        // single-byte write keeps only the low 8 bits of its argument, which is how the shifted
        // writes below emit values low byte first.
        out.write(75);
        out.write(3);
        out.write(4);
        // Version needed to extract
        out.write(20);
        out.write(0);
        // Option to be used for compression
        out.write(ze.flag);
        out.write(0);
        // Compression method
        out.write(ze.method);
        out.write(0);
        // DOS time is stored as an int somehow.  Normal storage
        // goes low to high byte, not by AABBCCDD, but by DDCCBBAA.
        // ze.time keeps the packed DOS value, and the central record copies it. Any time set on
        // the entry before this point is replaced by the current time.
        ze.setTime(System.currentTimeMillis());
        int xdostime = ze.time;
        out.write(xdostime >> 0);
        out.write(xdostime >> 8);
        out.write(xdostime >> 16);
        out.write(xdostime >> 24);
        if (ze.flag == 0) {
            out.write(ze.crc >> 0);
            out.write(ze.crc >> 8);
            out.write(ze.crc >> 16);
            out.write(ze.crc >> 24);
            
            if (ze.method == STORED) {
                ze.csize = ze.size;
            }
            out.write(ze.csize >> 0);
            out.write(ze.csize >> 8);
            out.write(ze.csize >> 16);
            out.write(ze.csize >> 24);
            out.write(ze.size >> 0);
            out.write(ze.size >> 8);
            out.write(ze.size >> 16);
            out.write(ze.size >> 24);
        } else {
            // With the descriptor flag set, CRC, compressed size and size go out as twelve zero
            // bytes.
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(0);
        }
        // ASCII file name
        byte[] nameBytes = ze.name.getBytes("ASCII");
        // Two bytes, low first: a 300-byte name (0x012C) is written as 0x2C then 0x01.
        out.write(nameBytes.length >> 0);
        out.write(nameBytes.length >> 8);
        // extra field length
        byte[] extra = ze.getExtra();
        if (extra == null) {
            out.write(0);
            out.write(0);
        } else {
            out.write(extra.length >> 0);
            out.write(extra.length >> 8);
        }
        out.write(nameBytes);
        if (extra != null) {
            out.write(extra);
        }
        
        // The recorded offset is where this local header began, before its own bytes are counted;
        // the header is a fixed 30 bytes (4 signature, 2 version, 2 flag, 2 method, 4 time, 4 CRC,
        // 4 compressed size, 4 size, 2 name length, 2 extra length) plus the name and extra data.
        entries.put(e.getName(), new Integer((int) centralDirOff));
        //跳过本地文件头的字段
        centralDirOff += 30;
        centralDirOff += nameBytes.length;
        centralDirOff += (extra == null ? 0 : extra.length);
    }
    
    /**
     * 关闭当前ZIP条目并将新条目定位为写入。
     */
    public void closeEntry() throws IOException {
        if (crc == null) {
            throw new IOException("Stream closed");
        }
        if (ze == null) {
            return;
        }
        // Finishing the deflater pushes out its remaining output so its totals are final before
        // they are checked.
        if (ze.method != STORED) {
            super.finish();
        }
        if (ze.method == DEFLATED) {
            // These checks apply only when sizes were declared (flag 0); for example a declared
            // size of 100 with 90 bytes written fails here.
            if (def.getTotalIn() != ze.size && ze.flag == 0) {
                throw new ZipException(
                                       "invalid entry size (expected " + ze.size + " but got " + def.getTotalIn() + " bytes)");
            }
            if (def.getTotalOut() != ze.csize && ze.flag == 0) {
                throw new ZipException(
                                       "invalid entry compressed size (expected " +
                                       ze.csize + " but got "
                                       + def.getTotalOut() + " bytes)");
            }
        } else if (ze.method == STORED) {
            // zeBytesWritten was summed in write, since stored bytes never pass through the
            // deflater.
            if (zeBytesWritten != ze.size && ze.flag == 0) {
                throw new ZipException(
                                       "invalid entry size (expected " + ze.size + " but got " + zeBytesWritten + " bytes)");
            }
            if (zeBytesWritten != ze.csize && ze.flag == 0) {
                throw new ZipException(
                                       "invalid entry compressed size (expected " +
                                       ze.csize + " but got "
                                       + zeBytesWritten + " bytes)");
            }
        }
        
        // A declared CRC is checked only for stored entries; masking the int to an unsigned long
        // lets a negative value match CRC32's result.
        if (ze.crc != -1 && (ze.crc & 0xffffffffL) != crc.getValue() && ze.method == STORED) {
            throw new ZipException(
                                   "invalid entry crc-32 (expected 0x" +
                                   Integer.toHexString(ze.crc) + " but got 0x" +
                                   Integer.toHexString((int) crc.getValue()) + ")");
        }
        // The computed CRC replaces the entry's, and the reset prepares crc for the next entry.
        ze.crc = (int) crc.getValue();
        crc.reset();
        if ((ze.flag & 8) != 0) {
            // Write extended data for streamed deflation (GPBF_DATADESCRIPTOR_FLAG)
            // 4 bytes signature number
            out.write(80);
            // With the 80 before it, this is the data descriptor signature PK\7\8, followed by
            // CRC, compressed size and size, 16 bytes in all, hence the 16 added to centralDirOff.
            out.write(75);
            out.write(7);
            out.write(8);
            // 4 bytes crc-32
            out.write(ze.crc >> 0);
            out.write(ze.crc >> 8);
            out.write(ze.crc >> 16);
            out.write(ze.crc >> 24);
        	// 4 bytes compressed size value
        	if (ze.csize != def.getTotalOut()) {
        	    // The deflater totals become the entry's sizes, so the central record below
        	    // carries the real values.
        	    ze.csize = def.getTotalOut();  
                    }
        	// 4 bytes uncompressed size value
        	if (ze.size != def.getTotalIn()) {
        	    ze.size = def.getTotalIn();   
                    }
        	out.write(ze.csize >> 0);
        	out.write(ze.csize >> 8);
        	out.write(ze.csize >> 16);
        	out.write(ze.csize >> 24);
                    out.write(ze.size >> 0);
                    out.write(ze.size >> 8);
                    out.write(ze.size >> 16);
                    out.write(ze.size >> 24);
                    centralDirOff += 16;
        }
                // For stored entries the deflater received no input after its reset, so this adds
                // only deflated output; stored bytes were added in write.
                centralDirOff += def.getTotalOut();
            // write central dir record
                numEntries++;
                // Central directory record, buffered in central until finish; it repeats method,
                // time, CRC, sizes, name and extra data from the local header and adds the comment
                // and the local header offset.
                central.write(80);
                central.write(75);
                central.write(1);
                central.write(2);
            // version made by
                central.write(20);
                central.write(0);
            // version needed to extract
                central.write(MIN_ATTRS_VERSION);
                central.write(0);
                        // general purpose flag, always 8
            if (ze.method == STORED) {
                    central.write(8);
            } else {
                    central.write(DEFLATED);
            }
            central.write(0);
                    // compression method
            central.write(ze.method);
            central.write(0);
            //DOS时间存储为完整的int。
            //普通存储从低到高，
            //不是按AABBCCDD，而是按照DDCCBBAA。
            central.write(ze.time >> 0);
            central.write(ze.time >> 8);
            central.write(ze.time >> 16);
            central.write(ze.time >> 24);
            // CRC-32 value
            central.write(ze.crc >> 0);
            central.write(ze.crc >> 8);
            central.write(ze.crc >> 16);
            central.write(ze.crc >> 24);
            // compressed size
            central.write(ze.csize >> 0);
            central.write(ze.csize >> 8);
            central.write(ze.csize >> 16);
            central.write(ze.csize >> 24);
            // uncompressed size
            central.write(ze.size >>  0);
            central.write(ze.size >>  8);
            central.write(ze.size >> 16);
            central.write(ze.size >> 24);
        byte[] nameBytes = ze.name.getBytes("ASCII");
        central.write(nameBytes.length >> 0);
        central.write(nameBytes.length >> 8);
            // extra data
        byte[] extra = ze.getExtra();
        if (extra == null) {
                central.write(0);
                central.write(0);
        } else {
                central.write(extra.length >> 0);
                central.write(extra.length >> 8);
        }
        // An empty array stands in when there is no comment so the final write of comment needs no
        // null check.
        byte[] comment;
        if (ze.getComment() == null) {
            comment = new byte[0]; // to use length
            central.write(0);
            central.write(0);
        } else {
            comment = ze.getComment().getBytes("ASCII");
            central.write(comment.length >> 0);
            central.write(comment.length >> 8);
        }
        // starting disk number
            central.write(0);
            central.write(0);
        // internal file attributes
            central.write(0);
            central.write(0);
        // external file attributes
            central.write(0);
            central.write(0);
            central.write(0);
            central.write(0);
        // relative offset of local header
        Integer coff = (Integer) entries.get(ze.name);
        // The offset saved by putNextEntry under this entry's name.
        int off = coff.intValue();
        central.write(off >> 0);
        central.write(off >> 8);
        central.write(off >> 16);
        central.write(off >> 24);
        central.write(nameBytes);
        if (extra != null) {
            central.write(extra);
        }
        central.write(comment);
        if (ze.method != STORED) {
            super.finish();
        }
        // Clearing ze means the next putNextEntry or finish finds no open entry.
        zeBytesWritten = 0;
        ze = null;
    }
    
    /**
     * 完成写入ZIP条目数据而不关闭流。
     */
    public void finish() throws IOException {
        if (crc == null) {
            throw new IOException("Stream closed");
        }
        // central is set to null at the end, so the body runs once and later calls just return.
        if (central == null) {
            return;
        }
        closeEntry();  // close the last one ...
        // An archive with no entries is rejected here, after any earlier bytes have already gone
        // to the stream.
        if (entries.isEmpty()) {
            throw new ZipException("ZIP file must have at least one entry");
        }
        // The buffered central directory goes out right after the last entry, at offset
        // centralDirOff.
        central.writeTo(out);
        // signature
        out.write(80);
        // With the 80 before it, this is the end record signature PK\5\6; the four zeros after it
        // are the disk numbers.
        out.write(75);
        out.write(5);
        out.write(6);
        // disk numbers
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        // number of entries
        out.write(numEntries >> 0);
        // The count is written twice, for entries on this disk and in total, each in two bytes.
        out.write(numEntries >> 8);
        out.write(numEntries >> 0);
        out.write(numEntries >> 8);
        // length and location of CD
        out.write(central.size());
        // Central directory size in bytes, then its start offset, each in four bytes.
        out.write(central.size() >> 8);
        out.write(central.size() >> 16);
        out.write(central.size() >> 24);
        out.write(((int) centralDirOff) >> 0);
        out.write(((int) centralDirOff) >> 8);
        out.write(((int) centralDirOff) >> 16);
        out.write(((int) centralDirOff) >> 24);
        // zip file comment
        byte[] comment = zipFileComment.getBytes("ASCII");
        out.write(comment.length >> 0);
        out.write(comment.length >> 8);
        out.write(comment);
        // flush pushes the end record through without closing the stream; close does that.
        out.flush();
        central = null;
    }
    
    /**
     * 写入ZIP条目数据。
     * 在将Deflater中的数据写入底层流之前，必须先调用putNextEntry方法。
     */
    protected void deflate() throws IOException {
        int len;
        // Drains the deflater until it yields no more bytes, writing each chunk of buf to the
        // stream.
        while ((len = def.deflate(buf)) > 0) {
            out.write(buf, 0, len);
        }
        
        out.flush();
        ze.csize += (len > 0 ? len : 0);   
    }
}
