/*
 * Implements the distributed garbage collector interface by handing every clean and dirty call
 * straight to ObjectTable's static methods, so all lease state lives there.
 */
package COM.velvivia.rmi.dgc;

import COM.velvivia.rmi.server.ObjectTable;

import java.rmi.RemoteException;
import java.rmi.dgc.DGC;
import java.rmi.dgc.Lease;
import java.rmi.dgc.VMID;
import java.rmi.server.ObjID;

public class DGCImpl implements DGC {
    public void clean(ObjID[] objIDs, long seqNum, VMID vmID, boolean strong) 
	throws RemoteException
    {
	ObjectTable.clean(objIDs, seqNum, vmID, strong);
    }

    public Lease dirty(ObjID[] objIDs, long seqNum, Lease lease)
	throws RemoteException
    {
	return ObjectTable.dirty(objIDs, seqNum, lease);
    }
}
