/*
 * Starts a group from data on standard input: main reads an ActivationGroupID, an
 * ActivationGroupDesc and an incarnation number, in that order, then creates the group. It binds
 * the group in the registry under the URL shown and writes "bound" to standard output. Failures
 * are printed to standard error, and standard input is always closed. The constructor only builds
 * a named daemon thread.
 */
package COM.velvivia.rmi.server;

import COM.velvivia.rmi.util.RMIUtil;

import java.rmi.Naming;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;

public class ActivationGroupInit extends Thread {
    public ActivationGroupInit() {
        super(RMIUtil.getRMIThreadGroup(), "ActivationGroupInit");
        setDaemon(true);
    }
    public static void main(String args[]) {
		try {
	    	MarshalInputStream msgIn=new MarshalInputStream(System.in);
	    	ActivationGroupID agID=(ActivationGroupID)msgIn.readObject();
	    	ActivationGroupDesc agDesc=(ActivationGroupDesc)msgIn.readObject();
	    	long incarnation=msgIn.readLong();
			ActivationGroup group=
				ActivationGroup.createGroup(agID, agDesc, incarnation);
			Naming.rebind("//:1098/ActivationGroup", group);
			MarshalOutputStream msgOut=new MarshalOutputStream(System.out);
			msgOut.writeObject("bound");
		} catch (Exception e) {
			System.err.println("Exception in starting ActivationGroupInit:");
			e.printStackTrace();
		} finally {
            try {
                System.in.close();
            } catch (Exception e) {
            }
		}
    }
}
