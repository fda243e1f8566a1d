/*
 * Pairs a VMID with a long duration value as a serializable record; both are fixed by the
 * constructor and only read afterwards.
 */
package java.rmi.dgc;

import java.io.Serializable;

public final class Lease implements Serializable {

    public Lease(VMID id, long duration) {
        vmid = id;
        value = duration;
    }

    public long getValue() {
        return value;
    }

    public VMID getVMID() {
        return vmid;
    }

    private VMID vmid;
    private long value;
    private static final long serialVersionUID = -5713411624328831948L;
}
