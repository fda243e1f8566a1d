/*
 * UTF16Encoder preset with (byte)2, false, false and BOM_out cleared, reported as
 * UnicodeLittleUnmarked.
 */
package COM.velvivia.io;

public class UnicodeLittleUnmarkedEncoder extends UTF16Encoder {
    public UnicodeLittleUnmarkedEncoder() {
        super((byte)2, false, false);
        BOM_out = false;
    }

    public String canonicalName() {
        return "UnicodeLittleUnmarked";
    }
}
