/*
 * Values are kept as 32-bit ints and widened on the way out, so sizes and the CRC pass through
 * casts in both directions. Times stay packed and are converted with the shared calendar on each
 * get and set. The extra field and comment may start as sentinels, and the first get replaces a
 * sentinel with the fetched value.
 */
package java.util.zip;

import java.util.Calendar;

/**
 * An entry of a zip archive, as the zip streams and ZipFile fill it in from
 * the archive's headers: sizes, CRC and the packed MS-DOS time as the 32-bit
 * values they are stored as, -1 where not known. An entry read from ZipFile's
 * central directory fetches its extra field and comment from there when first
 * asked.
 */
public class ZipEntry implements ZipConstants
{
    /**
     * Method codes as the zip format stores them: 0 for no compression, 8 for deflate.
     */
    public static final int STORED = 0;
    public static final int DEFLATED = 8;

    String name;
    /**
     * -1 marks a value that is not known, as getTime, getSize and getCrc report it.
     */
    int time = -1;
    int crc = -1;
    int size = -1;
    int csize = -1;
    int method = -1;
    int flag;
    short version;
    byte[] extra;
    String comment;
    /**
     * Read only when getExtra or getComment meets a pending sentinel.
     */
    ZipFile.SharedArchive sharedArchive;

    public ZipEntry(String name)
    {
        this.name = name;
    }

    ZipEntry()
    {
    }

    public String getName()
    {
        return name;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        // Keeps the low 32 bits: 0xFFFFFFFF becomes -1, which getSize then reports as unknown.
        this.size = (int) size;
    }

    public long getCompressedSize()
    {
        return csize;
    }

    public void setCompressedSize(long csize)
    {
        this.csize = (int) csize;
    }

    public long getCrc()
    {
        // Masks the stored value to unsigned except for -1, so a stored CRC of 0xFFFFFFFF reads
        // back as -1.
        return crc == -1 ? -1 : crc & 0xffffffffL;
    }

    public void setCrc(long crc)
    {
        this.crc = (int) crc;
    }

    public int getMethod()
    {
        return method;
    }

    public void setMethod(int method)
    {
        this.method = method;
    }

    /**
     * The packed MS-DOS time, read in the local time zone as milliseconds since
     * 1970, or -1 where not known.
     */
    public long getTime()
    {
        if (time == -1)
            return -1;
        synchronized(cal_instance) {
            // clear zeroes the fields not set below, such as the milliseconds. Calendar months
            // start at 0, hence the -1. For a low half of 0x73D7, the fields give 14 h, 30 min and
            // 23 * 2 = 46 s.
            cal_instance.clear();
            cal_instance.set((time >> 25 & 0x7f) + 1980, (time >> 21 & 0x0f) - 1, time >> 16 & 0x1f,
                             time >> 11 & 0x1f, time >> 5 & 0x3f, (time & 0x1f) << 1);
            return cal_instance.getTimeInMillis();
        }
    }

    /**
     * Packs the time (milliseconds since 1970) as MS-DOS date and time in the
     * local time zone, to two seconds: seconds halved in bits 0-4, minute in
     * 5-10, hour in 11-15, day in 16-20, month in 21-24 and years since 1980 in
     * 25-31. For 14:30:46 the low half is 23 | 960 | 28672 = 0x73D7. The shared
     * calendar is locked so that setting the time and reading its fields are not
     * interleaved with another thread.
     */
    public void setTime(long time)
    {
        synchronized(cal_instance) {
            cal_instance.setTimeInMillis(time);
            this.time = cal_instance.get(Calendar.SECOND) >> 1
                | cal_instance.get(Calendar.MINUTE) << 5
                | cal_instance.get(Calendar.HOUR_OF_DAY) << 11
                | cal_instance.get(Calendar.DATE) << 16
                | (cal_instance.get(Calendar.MONTH) + 1) << 21
                | (cal_instance.get(Calendar.YEAR) - 1980) << 25;
        }
    }

    public void setExtra(byte[] extra)
    {
        this.extra = extra;
    }

    public byte[] getExtra()
    {
        // The sentinel is compared by identity, so only that exact object triggers the fetch. The
        // fetched value then replaces it, so the fetch is not repeated.
        if (extra == ZipFile.SharedArchive.EXTRA_DATA_PENDING)
            extra = sharedArchive.extraDataFor(this);
        return extra;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getComment()
    {
        if (comment == ZipFile.SharedArchive.COMMENT_PENDING)
            comment = sharedArchive.commentFor(this);
        return comment;
    }

    public boolean isDirectory()
    {
        // A name such as "docs/" counts as a directory; "docs" does not.
        return name.endsWith("/");
    }
}
