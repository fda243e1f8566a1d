/*
 * UTF16Encoder preset with (byte)1, false, false and BOM_out cleared, reported as
 * UnicodeBigUnmarked.
 */
package COM.velvivia.io;

public class UnicodeBigUnmarkedEncoder extends UTF16Encoder {
    public UnicodeBigUnmarkedEncoder() {
        super((byte)1, false, false);
        BOM_out = false;
    }

    public String canonicalName() {
        return "UnicodeBigUnmarked";
    }
}
