/*
 * Stores the host name, the 32-bit address and the family AF_INET in InetAddress's own fields, and
 * adds no state of its own.
 */
package java.net;

/**
 * The library's IPv4 address: InetAddress itself holds the 32-bit address and does the work.
 */
public final class Inet4Address extends InetAddress {
    private static final long serialVersionUID = 3286316764910316507L;

    Inet4Address(String hostName, int address) {
        this.hostName = hostName;
        this.address = address;
        this.family = AF_INET;
    }
}
