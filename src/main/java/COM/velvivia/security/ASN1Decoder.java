/*
 * Decodes BER/DER-encoded ASN.1 from an InputStream into either a tree of Node objects
 * (readContents) or plain Java values (readContentsToObject and getDecoded). Every read goes
 * through readByte or readFully, which can also copy each consumed byte into a buffer returned by
 * collectedBytes. Each element is read as tag, then length, then contents; constructed types
 * recurse through readSequence, which tracks nesting depth and the 1-based item number. For
 * non-universal tags, computeTypeRedirection uses that depth and item number to pick a TypeMapper
 * that chooses which universal type to decode the contents as.
 */
package COM.velvivia.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class ASN1Decoder {

    /**
     * Holds a BIT STRING's content bytes and how many trailing bits of the last byte are padding.
     */
    static public class BitString {
        public  BitString(int unusedBits,byte[] data) {
            this.unusedBits = unusedBits;
            this.data = data;
        }

        /**
         * For example, 2 data bytes with 3 unused bits give 16 - 3 = 13 bits.
         */
        public int bitLength() {
            return data.length * 8 - unusedBits;
        }

        /**
         * Bit 0 is the most significant bit of the first byte: with data {0xA0}, bitAt(0) shifts
         * 0xA0 right by 7 and gives true, and bitAt(1) shifts by 6 and gives false. No check
         * against bitLength is made.
         */
        public boolean bitAt(int index) {
            int byteIndex = index/8;
            int unsignedByte = data[byteIndex]&0xff;
            return ((unsignedByte>>>(7-(index%8)))&0x1) == 1;
        }

        public int unusedBits;
        public byte[] data;
    }

    /**
     * One decoded element: data holds a value, or a Node[] of children for SEQUENCE and SET, and
     * the positions bracket the element's bytes in the stream.
     */
    static public class Node {
        public boolean isUniversal() {
            if (elementClass == CLASS_UNIVERSAL)
                return true;
            else
                return false;
        }

        public boolean isApplication() {
            if (elementClass == CLASS_APPLICATION)
                return true;
            else
                return false;
        }

        public boolean isContextSpecific() {
            if (elementClass == CLASS_CONTEXT_SPECIFIC)
                return true;
            else
                return false;
        }

        public boolean isPrivate() {
            if (elementClass == CLASS_PRIVATE)
                return true;
            else
                return false;
        }

        /**
         * Any failure, such as a primitive node whose data isn't a Node[] or an index out of
         * range, yields null rather than an exception.
         */
        public Node subnode(int index) {
            try {
                Node[] nodes = (Node[])data;
                int nodesLength = nodes.length;
                // indexes counted down from LAST address nodes from the end
                if (index >= nodesLength)
                    index = nodesLength - 1 - (LAST - index);
                return nodes[index];
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns the first child whose tag number, taken before redirection, equals type, or null
         * if there is none or this node has no children.
         */
        public Node subnodeWithOriginalType(int type) {
            try {
                Node[] nodes = (Node[])data;
                for (int i=0; i<nodes.length; ++i) {
                    Node n = nodes[i];
                    if (n.originalType == type)
                        return n;
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Follows a path of child indexes, one per level, so {1,0} gives the first child of the
         * second child; any bad step gives null.
         */
        public Object subnode(int[] indexes) {
            try {
                Node n = ((Node[])data)[indexes[0]];
                for (int i=1; i<indexes.length; ++i) {
                    Object o = ((Node[])n.data)[indexes[i]];
                    n = (Node) o;
                }
                return n;
            } catch (Exception e) {
                return null;
            }
        }

        public Object data;
        /**
         * Stream offset of the element's first tag byte.
         */
        public int startPosition;
        /**
         * Offset of the element's last byte, inclusive, so that endPosition - startPosition + 1 is
         * its encoded size.
         */
        public int endPosition;
        /**
         * Type used to decode the contents, possibly changed by a TypeMapper; originalType keeps
         * the tag number as read.
         */
        public int type;
        public int originalType;
        public boolean isPrimitive;
        int elementClass;
        public static final int LAST=Integer.MAX_VALUE;
    }

    /**
     * Pairs a decoded value with its universal tag, for results of readContentsToObject whose Java
     * type alone would not show what they were.
     */
    public static class Data {
        public Data(Object x, int y) {
            data = x;
            tag = y;
        }

        public Object data;
        public int tag;
    }


    /**
     * Given the tag number read, the nesting depth and the item's 1-based position in its
     * enclosing sequence, returns the universal type to decode the contents as.
     */
    public interface TypeMapper {
        public int map(int originalType, int nesting, int sequenceNumber);
    }

    static public final int END_OF_BER_CONTENTS=0, BOOLEAN=1, INTEGER=2, BIT_STRING=3,
        OCTET_STRING=4, NULL=5, OBJECT_IDENTIFIER=6, SEQUENCE=16, SET=17, BMP_STRING=30,
        NUMERIC_STRING=18, PRINTABLE_STRING=19, T61_STRING=20, VIDEOTEXT_STRING=21,
        IA5_STRING=22, UTC_TIME=23, GENERALIZED_TIME=24;

    public static final int CLASS_UNIVERSAL=0;

    private static final int CLASS_APPLICATION=1, CLASS_CONTEXT_SPECIFIC=2,
        CLASS_PRIVATE=3;

    /**
     * Identifier byte of a context-specific, constructed tag [0].
     */
    public static final int EXPLICIT=0xa0;

    /**
     * Returned by readLength for the indefinite-length form, whose contents end with an
     * END_OF_BER_CONTENTS element.
     */
    public static final int LENGTH_UNKNOWN=-1;

    public ASN1Decoder(InputStream in) {
        input = new PositionedInputStream(in);
    }

    /**
     * Enabling collection here, before any read, means collectedBytes covers the encoding from its
     * first byte.
     */
    public ASN1Decoder(InputStream in, boolean collectTheBytes) {
        this(in);
        collectBytes(collectTheBytes);
    }

    /**
     * Fails on end of stream as well as on I/O errors, so no caller can see -1; the returned value
     * is 0 to 255.
     */
    private int readByte() throws ASN1Exception {
        int retval;
        try {
            retval = input.read();
            if (retval < 0)
                throw new ASN1Exception();
            if (collectBytes)
                bytesCollected.write(retval);
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
        return retval&0xff;
    }

    /**
     * Two-digit years 00 to 49 become 20xx and 50 to 99 become 19xx.
     */
    private Date parseUTCDate(String s) {
        int[] ymd = parseYMD(s,2);
        if (ymd[0] <= 49)
            ymd[0] += 2000;
        else
            ymd[0] += 1900;
        return dateFromArray(s,ymd);
    }

    private Date dateFromArray(String s,int[] ymd) {
        TimeZone tz = TimeZone.getTimeZone(getTZ(s));
        Calendar c = new GregorianCalendar(tz);
        // Calendar months count from 0, hence the -1; milliseconds are not set, so they keep the
        // value the new calendar took from the current time.
        c.set(ymd[0],ymd[1]-1,ymd[2],ymd[3],ymd[4],ymd[5]);
        return c.getTime();
    }

    /**
     * Reads six fixed-width fields in order (year, month, day, hour, minute, second): the year is
     * yearEnd digits wide and the rest 2. A string too short or not numeric throws an unchecked
     * exception.
     */
    private int[] parseYMD(String s,int yearEnd) {
        int position = 0;
        int end = yearEnd;
        int[] retval = new int[6];
        for (int i=0; i<retval.length; ++i) {
            String part = s.substring(position,position+end);
            retval[i] = Integer.parseInt(part);
            position += end;
            end = 2;
        }
        return retval;
    }

    private String getTZ(String s) {
        String retval = "GMT";
        // A time not ending in Z is taken to end in a five-character offset, so "+0100" gives the
        // zone "GMT+0100".
        if (s.charAt(s.length() -1) != 'Z')
            retval += s.substring(s.length()-5,s.length());
        return retval;
    }

    /**
     * Turning collection on always starts a new, empty buffer, dropping anything collected before.
     */
    public void collectBytes(boolean flag) {
        collectBytes = flag;
        if (collectBytes)
            bytesCollected = new ByteArrayOutputStream(1024);
        else
            bytesCollected = null;
    }

    public byte[] collectedBytes() {
        if (collectBytes)
            return bytesCollected.toByteArray();
        else
            return null;
    }

    /**
     * Returns null when it reads an end-of-contents marker, which is how readSequence finds the
     * end of indefinite-length contents.
     */
    public Node readContents() throws ASN1Exception {
        Node retval = new Node();
        retval.startPosition = input.currentPosition();
        readTag(retval);
        if (retval.elementClass != CLASS_UNIVERSAL)
            computeTypeRedirection(retval);
        switch (retval.type) {
            case END_OF_BER_CONTENTS:
                if (readLength() != 0)
                    throw new ASN1Exception("Incorrect end of BER tag");
                else
                    return null;
            case BOOLEAN:
                retval.data = readBoolean();
                break;
            case INTEGER:
                retval.data = readInteger();
                break;
            case BIT_STRING:
                retval.data = readBitString();
                break;
            case OCTET_STRING:
                retval.data = readOctetString();
                break;
            case NULL:
                // This reads the length byte, which for NULL must be zero; there are no content
                // bytes.
                if (readByte() != 0)
                    throwASN1Exception();
                break;
            case OBJECT_IDENTIFIER:
                retval.data = readObjectIdentifier();
                break;
            case SEQUENCE:
                retval.data = readSequence();
                break;
            case SET:
                retval.data = readSet();
                break;
            case BMP_STRING:
                retval.data = readBMPString();
                break;
            case NUMERIC_STRING:
                retval.data = readNumericString();
                break;
            case PRINTABLE_STRING:
                retval.data = readPrintableString();
                break;
            case IA5_STRING:
                retval.data = readIA5String();
                break;
            case T61_STRING:
                retval.data = readT61String();
                break;
            case VIDEOTEXT_STRING:
                retval.data = readVideotextString();
                break;
            case UTC_TIME:
                retval.data = readUTCTime();
                break;
            case GENERALIZED_TIME:
                retval.data = readGeneralizedTime();
                break;
            default:
                throw new ASN1Exception("Unknown type: "+retval.type);
        }
        // The stream position is now just past the element, so the last byte is one before it.
        retval.endPosition = input.currentPosition()-1;
        return retval;
    }


    /**
     * Works like readContents but returns the bare value: sequences come back as Object[], and
     * sets, times and BMP strings as Data so their kind is kept.
     */
    public Object readContentsToObject() throws ASN1Exception {
        Node retval = new Node();
        retval.startPosition = input.currentPosition();
        readTag(retval);
        if (retval.elementClass != CLASS_UNIVERSAL)
            computeTypeRedirection(retval);
        switch (retval.type) {
            case END_OF_BER_CONTENTS:
                if (readLength() != 0)
                    throw new ASN1Exception("Incorrect end of BER tag");
                else
                    return null;
            case BOOLEAN:
                retval.data = readBoolean();
                break;
            case INTEGER:
                retval.data = readInteger();
                break;
            case BIT_STRING:
                retval.data = readBitString();
                break;
            case OCTET_STRING:
                retval.data = readOctetString();
                break;
            case NULL:
                if (readByte() != 0)
                    throwASN1Exception();
                break;
            case OBJECT_IDENTIFIER:
                retval.data = readObjectIdentifier();
                break;
            case SEQUENCE:
                retval.data = readSequenceToObject();
                break;
            case SET:
                retval.data = readSetToObject();
                break;
            case NUMERIC_STRING:
                retval.data = readNumericString();
                break;
            case PRINTABLE_STRING:
                retval.data = readPrintableString();
                break;
            case IA5_STRING:
                retval.data = readIA5String();
                break;
            case T61_STRING:
                retval.data = readT61String();
                break;
            case VIDEOTEXT_STRING:
                retval.data = readVideotextString();
                break;
            case UTC_TIME:
                retval.data = readUTCTimeToObject();
                break;
            case GENERALIZED_TIME:
                retval.data = readGeneralizedTimeToObject();
                break;
            case BMP_STRING:
                retval.data = readBMPString();
                break;
            default:
                throw new ASN1Exception("Unknown type: "+retval.type);
        }
        retval.endPosition = input.currentPosition()-1;
        return retval.data;
    }

    private void readFully(InputStream in,byte[] b) throws ASN1Exception {
        try {
            readFully(in,b,0,b.length);
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    private byte[] readBytes(int length) throws ASN1Exception {
        if (length < 0)
            throwASN1Exception();
        // Reading in chunks of at most 4096 bytes means a large declared length allocates memory
        // only as bytes really arrive, and a short stream fails before a buffer of that size is
        // made.
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        try {
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                readFully(input,chunk,0,n);
                out.write(chunk,0,n);
                remaining -= n;
            }
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; each chunk is copied to
     * the collection buffer only after it is read.
     */
    private void readFully(InputStream in,byte[] b,int off,int len) throws IOException {
        int totalRead=0;
        int toRead = len;
        while (totalRead < len) {
            int bytesRead = in.read(b,off+totalRead,toRead);
            if (bytesRead<=0)
                throw new IOException("Read "+bytesRead+" bytes trying to read "+toRead+
                        " bytes from "+in);
            else if (collectBytes)
                bytesCollected.write(b,off+totalRead,bytesRead);
            totalRead += bytesRead;
            toRead -= bytesRead;
        }
    }

    protected Date readUTCTime() throws ASN1Exception {
        // The bytes are turned into a String with the platform default charset.
        String s = new String(readOctetString());
        return parseUTCDate(s);
    }

    protected Data readUTCTimeToObject() throws ASN1Exception {
        String s = new String(readOctetString());
        return new Data(parseUTCDate(s),UTC_TIME);
    }

    protected Date readGeneralizedTime() throws ASN1Exception {
        String s = new String(readOctetString());
        return parseGeneralizedDate(s);
    }
    
    protected Data readGeneralizedTimeToObject() throws ASN1Exception {
        String s = new String(readOctetString());
        return new Data(parseGeneralizedDate(s),GENERALIZED_TIME);
    }

    private Date parseGeneralizedDate(String s) {
        int[] ymd = parseYMD(s,4);
        return dateFromArray(s,ymd);
    }

    protected BigInteger readInteger() throws ASN1Exception {
        int length = readLength();
        byte[] buf = readBytes(length);
        // Signum 1 makes the content bytes a magnitude, so the result is never negative: a single
        // byte 0xFF gives 255.
        return new BigInteger(1,buf);
    }

    protected Boolean readBoolean() throws ASN1Exception {
        if (readLength() != 1)
            throwASN1Exception();
        // Any nonzero content byte counts as true.
        if (readByte()==0)
            return Boolean.FALSE;
        else
            return Boolean.TRUE;
    }

    /**
     * Short form gives lengths below 128 directly; 0x80 means indefinite; otherwise the low 7 bits
     * count the big-endian length bytes that follow, so 0x82 0x01 0x00 gives 256.
     */
    protected int readLength() throws ASN1Exception {
        int start = readByte();
        if (start < 128)
            return start;
        else if (start == 128)
            return LENGTH_UNKNOWN;
        int numBytes = start & 127;
        int retval = 0;
        for (int i=0; i<numBytes; ++i) {
            // Checked before each shift so that a length of more than 31 bits throws instead of
            // wrapping around.
            if (retval > (Integer.MAX_VALUE >> 8))
                throwASN1Exception();
            retval *= 256;
            int b = readByte();
            retval += b;
        }
        if (retval < 0) {
            throwASN1Exception();
        }
        return retval;
    }

    protected int[] readObjectIdentifier() throws ASN1Exception {
        byte[] raw = readBytes(readLength());
        // The last byte must not have its high bit set, since that would leave the final component
        // unfinished and the decoding loop would index past the result array.
        if (raw.length == 0 || (raw.length > 1 && (raw[raw.length-1]&0xff) >= 128))
            throwASN1Exception();
        int buf[] = new int[raw.length];
        for (int i=0; i<buf.length; ++i)
            buf[i] = raw[i]&0xff;
        // bytes with the high bit set continue the following component
        int objectLength = buf.length+1;
        // Every byte after the first with its high bit set joins the next byte in one component,
        // so it removes one from the count.
        for (int i=1; i<buf.length; ++i)
            if (buf[i] >= 128)
                --objectLength;
        int retval[] = new int[objectLength];
        // The first byte carries two components as 40*a + b, so 0x2B = 43 gives 1 and 3.
        retval[0] = buf[0]/40;
        retval[1] = buf[0]%40;
        int index = 2;
        // Each component is built from 7-bit digits: bytes 0x81 0x00 give 1*128 + 0 = 128, so 0x2B
        // 0x81 0x00 decodes to {1, 3, 128}.
        for (int i=1; i<buf.length; ++i) {
            retval[index] *= 128;
            if (buf[i] < 128) {
                retval[index] += buf[i];
                ++index;
            } else
                retval[index] += buf[i] - 128;
        }
        return retval;
    }

    /**
     * Indefinite length reaches readBytes as -1 and throws, so only definite-length octet strings
     * are read.
     */
    protected byte[] readOctetString() throws ASN1Exception {
        return readBytes(readLength());
    }

    protected String readNumericString() throws ASN1Exception {
        return new String(readOctetString());
    }

    protected String readPrintableString() throws ASN1Exception {
        return new String(readOctetString());
    }

    protected String readIA5String() throws ASN1Exception {
        return new String(readOctetString());
    }

    protected String readT61String() throws ASN1Exception {
        return new String(readOctetString());
    }

    protected String readVideotextString() throws ASN1Exception {
        return new String(readOctetString());
    }

    /**
     * The length includes the leading byte that holds the unused-bit count, so it must be at least
     * 1.
     */
    protected BitString readBitString() throws ASN1Exception {
        int length = readLength();
        if (length < 1)
            throwASN1Exception();
        int unused = readByte();
        byte[] data = readBytes(length-1);
        return new BitString(unused,data);
    }

    /**
     * Sums each child's encoded size from stream positions; definite-length contents must be
     * consumed exactly, and indefinite-length ones run until an end-of-contents marker.
     */
    protected Node[] readSequence() throws ASN1Exception {
        int toRead = readLength();
        int totalRead = 0;
        Vector v = new Vector();
        // nesting and sequenceItem are shared with computeTypeRedirection, which reads them while
        // a child's tag is handled.
        ++nesting;
        for (int i=1; totalRead < toRead || toRead == LENGTH_UNKNOWN;++i) {
            int startReadPosition = input.currentPosition();
            // Set before each child because reading a nested sequence overwrites it with the inner
            // item numbers.
            sequenceItem = i;
            Node o = readContents();
            if (toRead==LENGTH_UNKNOWN && o==null)
                break;
            v.addElement(o);
            totalRead += input.currentPosition()-startReadPosition;
        }
        --nesting;
        if (toRead!=LENGTH_UNKNOWN && totalRead != toRead) {
            throwASN1Exception();
        }
        Node[] retval = new Node[v.size()];
        v.copyInto(retval);
        return retval;
    }

    protected Object[] readSequenceToObject() throws ASN1Exception {
        int toRead = readLength();
        int totalRead = 0;
        Vector v = new Vector();
        ++nesting;
        for (int i=1; totalRead < toRead || toRead == LENGTH_UNKNOWN;++i) {
            int startReadPosition = input.currentPosition();
            sequenceItem = i;
            Object o = readContentsToObject();
            if (toRead==LENGTH_UNKNOWN && o==null)
                break;
            v.addElement(o);
            totalRead += input.currentPosition()-startReadPosition;
        }
        --nesting;
        if (toRead!=LENGTH_UNKNOWN && totalRead != toRead) {
            throwASN1Exception();
        }
        Object[] retval = new Object[v.size()];
        v.copyInto(retval);
        return retval;
    }

    protected Node[] readSet() throws ASN1Exception {
        return readSequence();
    }

    /**
     * Wrapped in Data so a SET can be told apart from a SEQUENCE, which comes back as a plain
     * Object[].
     */
    protected Data readSetToObject() throws ASN1Exception {
        return new Data(readSequenceToObject(),SET);
    }

    protected Data readBMPString() throws ASN1Exception {
        byte[] bytes = readBytes(readLength());
        Object o = null;
        String s = null;
        try {
            // UnicodeBigUnmarked is Java's name for UTF-16 big-endian without a byte-order mark,
            // two bytes per character.
            s = new String(bytes, "UnicodeBigUnmarked");
        } catch (UnsupportedEncodingException e) {
            throw new ASN1Exception("Can't convert to BMPString : "+e);
        }
        return new Data(s,BMP_STRING);
    }

    protected Node[] readConstructed() throws ASN1Exception {
        return readSequence();
    }

    /**
     * Bits 7 and 6 give the class and bit 5 is set for constructed forms, so 0xA0 is
     * context-specific, constructed, number 0.
     */
    protected void readTag(Node n) throws ASN1Exception {
        int val = readByte();
        n.elementClass = val>>6;
        n.isPrimitive = (val & 32) == 0;
        int type = val & 31;
        // high tag number form: base-128 digits follow
        if (type==31) {
            type = 0;
            int nextByte;
            do {
                nextByte = readByte();
                type *= 128;
                type += nextByte & 127;
            } while ((nextByte & 128) != 0);
        }
        n.originalType = type;
        n.type = type;
    }

    /**
     * level is the nesting depth at which the mapper applies: 0 for the top element, 1 for a
     * top-level sequence's children, and so on. The array grows to level+5 slots when too small,
     * keeping earlier mappers.
     */
    public void configureTypeRedirection(int level,TypeMapper redirector) {
        if (tagConfiguration == null)
            tagConfiguration = new TypeMapper[level+5];
        if (tagConfiguration.length <= level) { //reallocate
            TypeMapper[] newTC=tagConfiguration;
            tagConfiguration = new TypeMapper[level+5];
            for (int i=0; i<newTC.length; ++i)
                tagConfiguration[i] = newTC[i];
        }
        tagConfiguration[level] = redirector;
    }

    /**
     * Runs only for non-universal tags, after readTag.
     */
    private void computeTypeRedirection(Node n) {
        if (tagConfiguration==null) {
            // With no mappers, a tag with number 0, such as an explicit [0], is skipped: its
            // length is read and the next tag overwrites this node, so the wrapped element is
            // decoded in its place. Errors in this step are ignored.
            if (n.type==END_OF_BER_CONTENTS) {
                try {
                    readLength();
                    readTag(n);
                } catch (ASN1Exception e) {
                }
            }
            return;
        }
        // Depths with no configured mapper keep the tag number as read.
        if (nesting>=tagConfiguration.length)
            return;
        TypeMapper m = tagConfiguration[nesting];
        if (m==null)
            return;
        n.type = m.map(n.originalType,nesting,sequenceItem);
    }

    private void throwASN1Exception() throws ASN1Exception {
        throw new ASN1Exception("Position: "+input.currentPosition());
    }

    /**
     * Decodes only the first element of data and returns it in the form readContentsToObject
     * gives.
     */
    public static Object getDecoded(byte[] data) throws ASN1Exception {
	if (data==null)
	    throw new ASN1Exception("No data to decode");
	ByteArrayInputStream in = new ByteArrayInputStream(data);
	return (new ASN1Decoder(in)).readContentsToObject();
    }

    PositionedInputStream input;
    /**
     * Depth of readSequence calls in progress, 0 at the top level.
     */
    int nesting = 0;
    /**
     * 1-based position of the element being read within its innermost sequence.
     */
    int sequenceItem = 0;
    private TypeMapper[] tagConfiguration;
    private boolean collectBytes;
    private ByteArrayOutputStream bytesCollected;

}
