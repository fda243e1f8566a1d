/*
 * UTF16Encoder preset with (byte)1, false, true, reported as UnicodeBig.
 */
package COM.velvivia.io;

public class UnicodeBigEncoder extends UTF16Encoder {
    public UnicodeBigEncoder() {
        super((byte)1, false, true);
    }

    public String canonicalName() {
        return "UnicodeBig";
    }
}
