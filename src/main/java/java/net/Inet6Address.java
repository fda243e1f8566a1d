/*
 * Turns IPv6 text into sixteen address bytes and answers the address tests over them. One parser
 * both validates and fills the bytes, and getByAddressString then reads any scope after '%', first
 * as a number and otherwise as an interface name. The bytes are copied on the way in and on the
 * way out, so an instance never changes. getHostAddress writes the bytes back as eight
 * uncompressed hex groups.
 */
package java.net;

import java.util.Arrays;

/**
 * The library's IPv6 address: sixteen address bytes, with the tests of InetAddress answered
 * for them, and the parsing of IPv6 literals that InetAddress.getByName hands over.
 */
public final class Inet6Address extends InetAddress {
    private static final long serialVersionUID = 6880410070516793377L;

    static final byte[] INADDR6_ANY = new byte[16];
    static final byte[] LOOPBACK6 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };

    private final byte[] ipaddress;
    /**
     * Holds an interface, with scopeId set to its index, or is null with scopeId a number, which
     * is -1 when the text had no '%'.
     */
    private final NetworkInterface scopeInterface;
    private final int scopeId;

    Inet6Address(String hostName, byte[] addr, NetworkInterface scopeInterface, int scopeId) {
        this.hostName = hostName;
        this.ipaddress = addr.clone();
        this.scopeInterface = scopeInterface;
        this.scopeId = scopeId;
        this.family = AF_INET6;
    }

    /**
     * Tells whether host is an IPv6 literal: hex groups and colons, optionally in brackets,
     * with at most one "::", an optional dotted IPv4 tail and an optional "%scope".
     */
    static boolean isIPV6Form(String host) {
        return parse(host) != null;
    }

    /**
     * Makes the address of an IPv6 literal (see isIPV6Form); a numeric "%scope" is kept as the
     * scope id.
     */
    static InetAddress getByAddressString(String host) throws UnknownHostException {
        byte[] addr = parse(host);
        if (addr == null)
            throw new UnknownHostException(host + ": invalid IPv6 address");
        int scope = -1;
        int pct = host.indexOf('%');
        if (pct >= 0) {
            String s = host.substring(pct + 1);
            if (s.endsWith("]"))
                s = s.substring(0, s.length() - 1);
            try {
                // For "[fe80::1%2]" the scope text is "2]", trimmed above to "2", which gives
                // scope id 2.
                scope = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // A scope that is not a number must name an existing interface; a SocketException
                // from the lookup counts as no such interface.
                NetworkInterface ni = null;
                try {
                    ni = NetworkInterface.getByName(s);
                } catch (SocketException ignore) {
                }
                if (ni == null)
                    throw new UnknownHostException(host + ": no scope " + s);
                return new Inet6Address(null, addr, ni, ni.getIndex());
            }
        }
        return new Inet6Address(null, addr, null, scope);
    }

    /**
     * Returns the 16 bytes, or null as soon as the text breaks a rule. gap records where a "::"
     * fell, as the count of bytes written before it.
     */
    private static byte[] parse(String host) {
        String s = host.trim();
        if (s.startsWith("[") && s.endsWith("]"))
            s = s.substring(1, s.length() - 1);
        int pct = s.indexOf('%');
        if (pct >= 0)
            s = s.substring(0, pct);
        if (s.indexOf(':') < 0)
            return null;
        byte[] out = new byte[16];
        int n = 0, gap = -1, i = 0, len = s.length();
        // A leading "::" opens the gap at byte 0; a single leading colon would leave an empty
        // first group.
        if (s.startsWith("::")) {
            gap = 0;
            i = 2;
        } else if (s.startsWith(":")) {
            return null;
        }
        while (i < len) {
            int end = s.indexOf(':', i);
            if (end < 0)
                end = len;
            String group = s.substring(i, end);
            if (group.indexOf('.') >= 0) {
                // A dotted IPv4 tail must be the last group and needs four free bytes, hence n may
                // be at most 12.
                if (end != len || n > 12 || !isIPForm(group))
                    return null;
                String[] parts = group.split("\\.");
                if (parts.length != 4)
                    return null;
                for (int k = 0; k < 4; k++)
                    out[n++] = (byte) Integer.parseInt(parts[k]);
                i = len;
                break;
            }
            // A hex group needs two free bytes, hence n may be at most 14; the check below rejects
            // a leading minus sign, which parseInt accepts.
            if (group.length() == 0 || group.length() > 4 || n > 14)
                return null;
            int v;
            try {
                v = Integer.parseInt(group, 16);
            } catch (NumberFormatException e) {
                return null;
            }
            if (v < 0)
                return null;
            out[n++] = (byte) (v >> 8);
            out[n++] = (byte) v;
            i = end + 1;
            if (end == len)
                break;
            // A colon right after the separator makes a "::". Only one is allowed, and its gap is
            // marked at the current byte count. A lone trailing colon, as in "1:", is rejected
            // instead.
            if (i < len && s.charAt(i) == ':') {
                if (gap >= 0)
                    return null;
                gap = n;
                i++;
            } else if (i == len) {
                return null;
            }
        }
        // The bytes after the gap move to the end and the bytes in between are zeroed. For
        // "fe80::1", gap is 2 and n is 4, so bytes 2-3 move to 14-15 and bytes 2-13 become zero. A
        // "::" found after all 16 bytes were written stands for nothing and is refused.
        if (gap >= 0) {
            if (n == 16)
                return null;
            int move = n - gap;
            System.arraycopy(out, gap, out, 16 - move, move);
            Arrays.fill(out, gap, 16 - move, (byte) 0);
        } else if (n != 16) {
            return null;
        }
        return out;
    }

    public byte[] getAddress() {
        return ipaddress.clone();
    }

    /**
     * The address as eight hex groups, e.g. "0:0:0:0:0:0:0:1", with "%scope" when a scope is set.
     */
    public String getHostAddress() {
        // 39 fits eight four-digit groups and seven colons. toHexString drops leading zeros, so
        // 0x00ab prints as "ab".
        StringBuffer sb = new StringBuffer(39);
        for (int i = 0; i < 16; i += 2) {
            if (i > 0)
                sb.append(':');
            sb.append(Integer.toHexString(((ipaddress[i] & 0xff) << 8) | (ipaddress[i + 1] & 0xff)));
        }
        // A scope id of 0 or -1 is not written, so an address parsed from "%0" prints without a
        // scope.
        if (scopeInterface != null)
            sb.append('%').append(scopeInterface.getName());
        else if (scopeId > 0)
            sb.append('%').append(scopeId);
        return sb.toString();
    }

    public int hashCode() {
        // Depends on the address bytes alone, so two addresses that differ only in scope hash
        // alike.
        return Arrays.hashCode(ipaddress);
    }

    public boolean isAnyLocalAddress() {
        return Arrays.equals(ipaddress, INADDR6_ANY);
    }

    public boolean isLoopbackAddress() {
        return Arrays.equals(ipaddress, LOOPBACK6);
    }

    public boolean isMulticastAddress() {
        return (ipaddress[0] & 0xff) == 0xff;
    }

    public boolean isLinkLocalAddress() {
        // Link-local is fe80::/10: the first byte is 0xfe and the top two bits of the second byte
        // are 10. Site-local below is fec0::/10, with those bits 11.
        return (ipaddress[0] & 0xff) == 0xfe && (ipaddress[1] & 0xc0) == 0x80;
    }

    public boolean isSiteLocalAddress() {
        return (ipaddress[0] & 0xff) == 0xfe && (ipaddress[1] & 0xc0) == 0xc0;
    }

    /**
     * After the 0xff prefix, the low four bits of the second byte hold the multicast scope that
     * these five tests compare.
     */
    public boolean isMCGlobal() {
        return isMulticastAddress() && (ipaddress[1] & 0x0f) == 0x0e;
    }

    public boolean isMCOrgLocal() {
        return isMulticastAddress() && (ipaddress[1] & 0x0f) == 0x08;
    }

    public boolean isMCSiteLocal() {
        return isMulticastAddress() && (ipaddress[1] & 0x0f) == 0x05;
    }

    public boolean isMCLinkLocal() {
        return isMulticastAddress() && (ipaddress[1] & 0x0f) == 0x02;
    }

    public boolean isMCNodeLocal() {
        return isMulticastAddress() && (ipaddress[1] & 0x0f) == 0x01;
    }
}
