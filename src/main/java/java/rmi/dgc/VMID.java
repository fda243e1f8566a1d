/*
 * Identifies a virtual machine by pairing a fresh UID with the local host's raw address, which the
 * static initializer looks up once when the class loads. Equality needs both the UID and the
 * address bytes to match, while the hash uses only the UID, so equal objects still hash alike. If
 * the host lookup fails, both static address fields stay null and isUnique reports false.
 */
package java.rmi.dgc;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.server.UID;
import java.util.Arrays;

public final class VMID implements Serializable {

    public VMID() {
        this(new UID());
    }

    VMID(UID uid) {
        // Every instance shares the one static address array, which is null when the lookup
        // failed; Arrays.equals treats two nulls as equal.
        addr = rawAddr;
        this.uid = uid;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof VMID) {
            VMID vmid = (VMID) obj;
            if (uid.equals(vmid.uid) && Arrays.equals(addr, vmid.addr))
                return true;
        }
        return false;
    }

    public int hashCode() {
        return uid.hashCode();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(hostAddr);
        sb.append(":");
        sb.append(uid);
        return sb.toString();
    }

    public static boolean isUnique() {
        return rawAddr != null ? true : false;
    }

    private byte addr[];
    private UID uid;
    private static final long serialVersionUID = -538642295484486218L;
    private static byte rawAddr[];
    private static String hostAddr;

    static {
        try {
            InetAddress myAddress = InetAddress.getLocalHost();
            rawAddr = myAddress.getAddress();
            hostAddr = myAddress.getHostAddress();
        } catch (UnknownHostException _ex) {
            rawAddr = null;
            hostAddr = null;
        }
    }
}
