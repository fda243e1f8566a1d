/*
 * Builds the DER bytes of a value recursively in encode, which picks the tag from the value's Java
 * type and wraps the contents with tlv (tag, length, contents). An Object[] may hold further
 * Object[], int[], byte[], BigInteger or null, and each nests as its own element. writeObject
 * encodes everything in memory before writing, so when some element has no form, nothing reaches
 * the stream.
 */
package COM.velvivia.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * Writes values in ASN.1 DER, the form ASN1Decoder reads: Object[] as a
 * SEQUENCE, int[] as an OBJECT IDENTIFIER, byte[] as an OCTET STRING,
 * BigInteger as an INTEGER and null as NULL.
 */
public class ASN1Encoder {

    private final OutputStream out;

    public ASN1Encoder(OutputStream out) {
        this.out = out;
    }

    /** Writes the integers as a SEQUENCE of INTEGERs. */
    public void writeIntegers(BigInteger[] ints) throws IOException {
        // A BigInteger[] is an Object[], so it takes the SEQUENCE path, and each element becomes
        // an INTEGER.
        writeObject(ints);
    }

    public void writeObject(Object o) throws ASN1Exception {
        try {
            out.write(encode(o));
        } catch (ASN1Exception e) {
            throw e;
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    private static byte[] encode(Object o) throws ASN1Exception {
        if (o == null)
            return tlv(ASN1Decoder.NULL, new byte[0]);
        if (o instanceof BigInteger)
            return tlv(ASN1Decoder.INTEGER, ((BigInteger) o).toByteArray());
        if (o instanceof byte[])
            return tlv(ASN1Decoder.OCTET_STRING, (byte[]) o);
        if (o instanceof int[])
            return tlv(ASN1Decoder.OBJECT_IDENTIFIER, encodeOID((int[]) o));
        if (o instanceof Object[]) {
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            Object[] items = (Object[]) o;
            for (int i = 0; i < items.length; i++) {
                byte[] b = encode(items[i]);
                contents.write(b, 0, b.length);
            }
            // Setting 0x20 marks the SEQUENCE as constructed, that is, holding other elements.
            return tlv(ASN1Decoder.SEQUENCE | 0x20, contents.toByteArray());
        }
        throw new ASN1Exception("No ASN.1 form for " + o.getClass().getName());
    }

    private static byte[] encodeOID(int[] oid) throws ASN1Exception {
        if (oid.length < 2)
            throw new ASN1Exception("Object identifier too short");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first two arcs share one value, first × 40 + second. For 1.2.840 that gives 42, and
        // then 840 is written as 86 48.
        writeBase128(b, oid[0] * 40 + oid[1]);
        for (int i = 2; i < oid.length; i++)
            writeBase128(b, oid[i]);
        return b.toByteArray();
    }

    private static void writeBase128(ByteArrayOutputStream b, int value) {
        // Starting at 28 covers all 32 bits in 7-bit groups, and leading zero groups are skipped,
        // so 0 writes a single 0 byte. Every group except the last has its high bit set, and a
        // negative int, read unsigned through >>>, takes five bytes.
        int shift = 28;
        while (shift > 0 && (value >>> shift) == 0)
            shift -= 7;
        for (; shift > 0; shift -= 7)
            b.write(((value >>> shift) & 0x7f) | 0x80);
        b.write(value & 0x7f);
    }

    private static byte[] tlv(int tag, byte[] contents) {
        // The six extra bytes cover the tag, the length byte and up to four length bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream(contents.length + 6);
        b.write(tag);
        int len = contents.length;
        // Lengths below 128 take one byte. Longer lengths write 0x80 plus the count of length
        // bytes, then the length big-endian; 300 gives 82 01 2C.
        if (len < 128) {
            b.write(len);
        } else {
            int n = 0;
            for (int l = len; l != 0; l >>>= 8)
                n++;
            b.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
                b.write(len >>> (i * 8));
        }
        b.write(contents, 0, contents.length);
        return b.toByteArray();
    }
}
