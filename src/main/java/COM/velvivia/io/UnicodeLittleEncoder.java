/*
 * UTF16Encoder preset with (byte)2, false, true, reported as UnicodeLittle.
 */
package COM.velvivia.io;

public class UnicodeLittleEncoder extends UTF16Encoder {
    public UnicodeLittleEncoder() {
        super((byte)2, false, true);
    }

    public String canonicalName() {
        return "UnicodeLittle";
    }
}
