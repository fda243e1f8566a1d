/*
 * Stand-in for the VM's activation system (not part of the class library;
 * JDK 17 has none): it runs the registry on the activation port (1098),
 * binds itself there as java.rmi.activation.ActivationSystem, and starts
 * one activation group the way an activation system does: a new VM running
 * COM.velvivia.rmi.server.ActivationGroupInit, with the group's ID,
 * descriptor and incarnation marshalled on its standard input, and the
 * group's answer marshalled on its standard output. It prints the answer,
 * stops the group and exits.
 * Usage: stubs/run COM.velvivia.rmi.activation.StandInActivationSystem COMMAND...
 * where COMMAND runs a main class on the stand-in (e.g. stubs/run).
 */
package COM.velvivia.rmi.activation;

import COM.velvivia.rmi.server.MarshalInputStream;
import COM.velvivia.rmi.server.MarshalOutputStream;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;
import java.rmi.activation.ActivationID;
import java.rmi.activation.ActivationInstantiator;
import java.rmi.activation.ActivationMonitor;
import java.rmi.activation.ActivationSystem;
import java.rmi.activation.UnknownObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StandInActivationSystem implements ActivationSystem, ActivationMonitor {

    /**
     * Nothing in this stub adds to descs, so getActivationDesc throws UnknownObjectException for
     * every ID, whereas an activation system returns the descriptor registered for that ID.
     */
    private final HashMap descs = new HashMap();

    public synchronized ActivationDesc getActivationDesc(ActivationID id)
        throws UnknownObjectException {
        ActivationDesc desc = (ActivationDesc) descs.get(id);
        if (desc == null)
            throw new UnknownObjectException("no such activation ID");
        return desc;
    }

    /**
     * Accepts any group and incarnation and only prints, whereas ActivationSystem.activeGroup
     * throws UnknownGroupException for a group that is not registered and ActivationException when
     * that group is already active.
     */
    public ActivationMonitor activeGroup(ActivationGroupID id,
        ActivationInstantiator group, long incarnation) {
        System.out.println("activation group active, incarnation " + incarnation);
        return this;
    }

    public void activeObject(ActivationID id, MarshalledObject obj) {
        System.out.println("object active in the group");
    }

    /**
     * Only prints, whereas ActivationMonitor.inactiveObject throws UnknownObjectException for an
     * ID it does not know.
     */
    public void inactiveObject(ActivationID id) {
        System.out.println("object inactive in the group");
    }

    public void inactiveGroup(ActivationGroupID id, long incarnation) {
        System.out.println("activation group inactive");
    }

    public static void main(String[] args) throws Exception {
        Registry registry = LocateRegistry.createRegistry(1098);
        StandInActivationSystem impl = new StandInActivationSystem();
        ActivationSystem system = (ActivationSystem) UnicastRemoteObject.exportObject(impl, 0);
        registry.rebind("java.rmi.activation.ActivationSystem", system);

        ActivationGroupID id = new ActivationGroupID(system);
        ActivationGroupDesc desc = new ActivationGroupDesc(null,
            new ActivationGroupDesc.CommandEnvironment(args[0],
                Arrays.copyOfRange(args, 1, args.length)));
        ActivationGroupDesc.CommandEnvironment env = desc.getCommandEnvironment();
        List command = new ArrayList();
        command.add(env.getCommandPath());
        command.addAll(Arrays.asList(env.getCommandOptions()));
        command.add("COM.velvivia.rmi.server.ActivationGroupInit");
        final Process group = new ProcessBuilder(command)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The group goes when this VM goes, and goes first, so that the
        // registry's port is free again at once.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                group.destroy();
                try {
                    group.waitFor();
                } catch (InterruptedException e) {
                }
            }
        });
        try {
            MarshalOutputStream out = new MarshalOutputStream(group.getOutputStream());
            out.writeObject(id);
            out.writeObject(desc);
            out.writeLong(1);
            out.close();
            Object answer = new MarshalInputStream(group.getInputStream()).readObject();
            System.out.println("ActivationGroupInit answered: " + answer);
            System.out.println("registry at 1098 holds: " + Arrays.asList(registry.list()));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}
