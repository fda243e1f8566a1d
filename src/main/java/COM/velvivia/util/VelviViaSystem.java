/*
 * Static helpers: typed copies that hand off to System.arraycopy, a byte-to-char widening copy
 * that checks its own bounds, and reads of properties and policy. The property read runs inside
 * doPrivileged, so the caller's own protection domain is not checked for it.
 */
package COM.velvivia.util;

import java.security.AccessController;
import java.security.Policy;
import java.security.PrivilegedAction;

/**
 * The library's own entry to system services that bypass the security checks
 * of java.lang.System: typed array copies, and the system properties and
 * policy as the runtime itself reads them.
 */
public final class VelviViaSystem {

    /**
     * Private, so the class is used only through its static methods.
     */
    private VelviViaSystem() {
    }

    public static void arraycopyB(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void arraycopyC(char[] src, int srcPos, char[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void arraycopyI(int[] src, int srcPos, int[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /** Widens 8-bit characters to chars. */
    public static void arraycopyB2C(byte[] src, int srcPos, char[] dst, int dstPos, int length) {
        // Every bound is checked before any write, so a bad range throws without touching dst.
        if (length < 0 || srcPos < 0 || dstPos < 0 || srcPos + length > src.length || dstPos + length > dst.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        for (int i = 0; i < length; i++) {
            // Masking with 0xff drops the sign, so byte 0xE9, read as -23, becomes char 233 rather
            // than 65513.
            dst[dstPos + i] = (char) (src[srcPos + i] & 0xff);
        }
    }

    public static String getProperty(final String key) {
        return (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                // Properties.getProperty also consults the defaults table, and it returns null for
                // an absent key.
                return System.getProperties().getProperty(key);
            }
        });
    }

    public static void removeProperty(String key) {
        System.getProperties().remove(key);
    }

    public static Policy getSystemPolicy() {
        return Policy.getPolicy();
    }
}
