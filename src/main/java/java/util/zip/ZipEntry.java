package java.util.zip;

/**
 * An entry of a zip archive, as the zip streams and ZipFile fill it in from
 * the archive's headers: sizes, CRC and the packed MS-DOS time as the 32-bit
 * values they are stored as, -1 where not known. An entry read from ZipFile's
 * central directory fetches its extra field and comment from there when first
 * asked.
 */
public class ZipEntry implements ZipConstants
{
    public static final int STORED = 0;
    public static final int DEFLATED = 8;

    String name;
    int time = -1;
    int crc = -1;
    int size = -1;
    int csize = -1;
    int method = -1;
    int flag;
    short version;
    byte[] extra;
    String comment;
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

    public long getCompressedSize()
    {
        return csize;
    }

    public void setMethod(int method)
    {
        this.method = method;
    }

    public void setExtra(byte[] extra)
    {
        this.extra = extra;
    }

    public byte[] getExtra()
    {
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
        return name.endsWith("/");
    }
}
