/*
 * Identifies a remote object by a long number paired with a UID that names the address space that
 * issued it. By default the numbers count up from zero under a lock, and the first ID made creates
 * the space UID that all later ones share. When the randomIDs property is exactly true, each ID
 * instead gets a random number and its own fresh UID. The int constructor makes well-known IDs in
 * a fixed zero space, and write and read serialize the number first and then the UID.
 */
package java.rmi.server;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Random;

public final class ObjID implements Serializable {

    public static final int REGISTRY_ID = 0;
    public static final int ACTIVATOR_ID = 1;
    public static final int DGC_ID = 2;
    private static final UID zero_UID = new UID((short) 0);
    private static final long serialVersionUID = -6386392263968365220L;
    private static final Random rnd;
    private static long obj_num = -1L;
    private static UID space_UID = null;
    private long objNum;
    private UID space;

    static {
        String r = System.getProperty("java.rmi.server.randomIDs");
        rnd = r == null || !r.equals("true") ? ((Random) (null)) : new Random();
    }

    public ObjID() {
        if (rnd == null) {
            synchronized (zero_UID) {
                // obj_num starts at -1, so the first ID gets 0 and creates space_UID; later IDs
                // reuse it.
                objNum = ++obj_num;
                if (objNum == 0L)
                    space_UID = new UID();
                space = space_UID;
            }
        } else {
            objNum = rnd.nextLong();
            space = new UID();
        }
    }

    public ObjID(int objnum) {
        objNum = objnum;
        // Well-known IDs such as REGISTRY_ID all share zero_UID, so equal numbers give equal IDs
        // in every VM.
        space = zero_UID;
    }

    private ObjID(long objnum, UID spaceid) {
        objNum = objnum;
        space = spaceid;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj == null || !(obj instanceof ObjID))
            return false;
        ObjID oo = (ObjID) obj;
        return objNum == oo.objNum && space.equals(oo.space);
    }

    public int hashCode() {
        // Only the low 32 bits of the number feed the hash; IDs that differ only in space share a
        // bucket.
        return (int) objNum;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("[");
        // The space is left out of the text when it equals the shared counter space, giving [5];
        // any other ID prints as [space, 5].
        if (!space.equals(space_UID))
            sb.append(space).append(", ");
        sb.append(objNum).append(']');
        return sb.toString();
    }

    public void write(ObjectOutput out) throws IOException {
        out.writeLong(objNum);
        space.write(out);
    }

    public static ObjID read(ObjectInput in) throws IOException {
        long objnum = in.readLong();
        UID spaceid = UID.read(in);
        return new ObjID(objnum, spaceid);
    }
}
