/*
 * Exercises remote method invocation: a registry running as a separate process, objects exported
 * in this JVM, distributed-GC leases, the call log, marshalling failures and activation groups.
 * Tests that need a fresh VM launch one of the nested classes that have a main through start, then
 * use await to read its output up to a marker line and assert on what it printed. start arranges
 * for the child to be destroyed after 60 seconds, so a stuck child cannot outlive the test. Calc
 * and CalcImpl are the remote interface and implementation that every test shares.
 */
package rmi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.MarshalException;
import java.rmi.MarshalledObject;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.activation.ActivationDesc;
import java.rmi.activation.ActivationGroup;
import java.rmi.activation.ActivationGroupDesc;
import java.rmi.activation.ActivationGroupID;
import java.rmi.activation.ActivationID;
import java.rmi.activation.ActivationInstantiator;
import java.rmi.activation.ActivationSystem;
import java.rmi.activation.UnknownObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import COM.velvivia.rmi.activation.StandInActivationSystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** RMI on the stand-in: the registry program, remote calls, DGC leases, activation group start. */
@Timeout(value = 90, unit = TimeUnit.SECONDS)
public class RmiTest {

    /**
     * Passed and returned by value, so it must be Serializable.
     */
    public static class Pair implements Serializable {
        public final String name;
        public final int[] values;
        public Pair(String name, int[] values) { this.name = name; this.values = values; }
    }

    /**
     * A checked application exception declared on fail, which must reach the caller as itself.
     */
    public static class CalcException extends Exception {
        public CalcException(String s) { super(s); }
    }

    public interface Calc extends Remote {
        Pair scale(Pair p, int[] factors) throws RemoteException;
        void fail(String why) throws RemoteException, CalcException;
        Object echo(Object o) throws RemoteException;
    }

    // Not public, as remote object classes often are.
    static class CalcImpl implements Calc {
        /**
         * Multiplies element by element, so f must be at least as long as p.values; for example
         * [1,2] times [10,100] gives [10,200], named "v*".
         */
        public Pair scale(Pair p, int[] f) {
            int[] v = new int[p.values.length];
            for (int i = 0; i < v.length; i++) v[i] = p.values[i] * f[i];
            return new Pair(p.name + "*", v);
        }
        public void fail(String why) throws CalcException { throw new CalcException(why); }
        /**
         * Returns its argument unchanged, so a round trip shows only what marshalling does.
         */
        public Object echo(Object o) { return o; }
    }

    /** Counts the sockets it opens. */
    public static class CountingFactory implements RMIClientSocketFactory, Serializable {
        /**
         * Static so that copies deserialized with stubs in this VM add to one count.
         */
        static int opened;
        public Socket createSocket(String host, int port) throws IOException { opened++; return new Socket(host, port); }
        /**
         * All instances compare equal, so RMI treats the copies carried by different stubs as one
         * factory.
         */
        public boolean equals(Object o) { return o instanceof CountingFactory; }
        public int hashCode() { return 1; }
    }

    static int freePort() throws IOException {
        // Binds port 0 so the system picks a free port, then closes it so the caller can bind that
        // number.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static Process start(String... args) throws IOException {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "stubs/run";
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Destroys the child after 60 seconds whatever happens; await then sees end-of-stream and
        // returns.
        CompletableFuture.delayedExecutor(60, TimeUnit.SECONDS).execute(p::destroy);
        return p;
    }

    /** Reads the process's output until a line contains want; returns all lines read. */
    static String await(Process p, String want) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuilder seen = new StringBuilder();
        // If the stream ends before want appears, returns everything read so the caller's message
        // shows it.
        for (String line; (line = in.readLine()) != null; ) {
            seen.append(line).append('\n');
            if (line.contains(want)) return seen.toString();
        }
        return seen.toString();
    }

    @Test
    void registryProgramServesRemoteCalls() throws Exception {
        int port = freePort();
        // The registry loads the remote interface from its codebase (RMIClassLoader).
        Process registry = start("-Djava.rmi.server.useCodebaseOnly=true",
            "-Djava.rmi.server.codebase=" + new java.io.File("target/test-classes").toURI(),
            "COM.velvivia.rmi.registry.RegistryImpl", "" + port);
        try {
            // Blocks until the registry reports it is ready, so the bind below cannot run ahead of
            // its startup.
            assertTrue(await(registry, "Registry started").contains("Registry started ..."));
            String url = "//localhost:" + port + "/calc";
            CalcImpl impl = new CalcImpl();
            // Port 0 lets RMI choose the port; the returned stub is what the registry process
            // stores.
            Naming.bind(url, UnicastRemoteObject.exportObject(impl, 0));
            // list answers with full rmi: URLs even though the name was bound without a scheme.
            assertEquals(Arrays.asList("rmi://localhost:" + port + "/calc"), Arrays.asList(Naming.list("//localhost:" + port)));

            Calc calc = (Calc) Naming.lookup(url);
            Pair r = calc.scale(new Pair("v", new int[] { 1, 2 }), new int[] { 10, 100 });
            assertEquals("v*", r.name);
            assertArrayEquals(new int[] { 10, 200 }, r.values);
            // The checked exception thrown on the server arrives as its own type, with its
            // message.
            assertEquals("thrown by the server", assertThrows(CalcException.class, () -> calc.fail("thrown by the server")).getMessage());
            assertThrows(NotBoundException.class, () -> Naming.lookup("//localhost:" + port + "/none"));

            Naming.unbind(url);
            assertEquals(0, Naming.list("//localhost:" + port).length);
            // With force true, the object is unexported even if calls are in progress; a true
            // result means it was exported.
            assertTrue(UnicastRemoteObject.unexportObject(impl, true));
            // The client's stub still exists, but the object behind it is gone, so the call fails
            // as a RemoteException.
            assertThrows(RemoteException.class, () -> calc.scale(r, new int[2]));
        } finally {
            registry.destroy();
        }
    }

    @Test
    void leaseKeepsObjectAliveThatOnlyAClientHolds() throws Exception {
        int port = freePort();
        Registry registry = LocateRegistry.createRegistry(port);
        CalcImpl heldImpl = new CalcImpl();
        CalcImpl unheldImpl = new CalcImpl();
        // This stub carries CountingFactory, so client connections to the held object go through
        // createSocket.
        Remote held = UnicastRemoteObject.exportObject(heldImpl, 0, new CountingFactory(), null);
        // A stub read back from a MarshalledObject takes a lease too.
        Calc unheld = (Calc) new MarshalledObject(UnicastRemoteObject.exportObject(unheldImpl, 0)).get();
        // The registry gets its stub by a remote call, and so takes a lease on it.
        LocateRegistry.getRegistry("localhost", port).bind("held", held);
        // Until here the test itself holds both objects, so no collection comes early.
        java.lang.ref.Reference.reachabilityFence(heldImpl);
        java.lang.ref.Reference.reachabilityFence(unheldImpl);
        // After this, only remote leases keep the objects reachable: the registry's for held, and
        // the read-back stub's for unheld; two gc calls with a pause give collection a chance to
        // run.
        held = null;
        heldImpl = null;
        unheldImpl = null;
        System.gc();
        Thread.sleep(100);
        System.gc();
        Calc calc = (Calc) registry.lookup("held");
        // The call succeeds only if the registry's lease kept heldImpl exported; 7 times 1 returns
        // 7.
        assertEquals(7, calc.scale(new Pair("", new int[] { 7 }), new int[] { 1 }).values[0]);
        assertTrue(CountingFactory.opened > 0, "the client socket factory was not used");
        // unheld has no registry entry, so its object lives only through the lease taken when the
        // MarshalledObject was read back.
        assertEquals(7, unheld.scale(new Pair("", new int[] { 7 }), new int[] { 1 }).values[0]);
        // Unexporting the registry frees its port.
        UnicastRemoteObject.unexportObject(registry, true);
    }

    @Test
    void serverLogGetsALinePerCall() throws Exception {
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // The log is set for the whole VM, so the finally block turns it off again.
        RemoteServer.setLog(log);
        try {
            CalcImpl impl = new CalcImpl();
            Calc calc = (Calc) new MarshalledObject(UnicastRemoteObject.exportObject(impl, 0)).get();
            calc.scale(new Pair("", new int[0]), new int[0]);
            // One line per call ends with the method's signature, the nested class written in its
            // binary $ form.
            assertTrue(log.toString().contains("scale(rmi.RmiTest$Pair,int[])]\n"), log.toString());
            UnicastRemoteObject.unexportObject(impl, true);
        } finally {
            RemoteServer.setLog(null);
        }
    }

    @Test
    void argumentNeitherSerializableNorRemoteIsMarshalException() throws Exception {
        CalcImpl impl = new CalcImpl();
        Calc calc = (Calc) UnicastRemoteObject.exportObject(impl, 0);
        // A plain Object is neither Serializable nor Remote, so marshalling the argument fails.
        assertThrows(MarshalException.class, () -> calc.echo(new Object()));
        // The failed marshal leaves the stub usable for the next call.
        assertEquals("next", calc.echo("next"));
        UnicastRemoteObject.unexportObject(impl, true);
    }

    /** Unexports a VM's only ordinary object, then its registry. */
    public static class UnexportLast {
        public static void main(String[] args) throws Exception {
            Registry registry = LocateRegistry.createRegistry(0);
            CalcImpl impl = new CalcImpl();
            UnicastRemoteObject.exportObject(impl, 0);
            UnicastRemoteObject.unexportObject(impl, true);
            // The pause lets any work triggered by unexporting the only ordinary object finish
            // before the registry is checked.
            Thread.sleep(500);
            // true means the registry was still exported after the last other object went.
            System.out.println("registry unexported: " + UnicastRemoteObject.unexportObject(registry, true));
            // exit stops the VM, which RMI's threads would otherwise keep running.
            System.exit(0);
        }
    }

    @Test
    void registryOutlivesTheLastOrdinaryObject() throws Exception {
        // In a VM of its own, which no other object shares.
        String out = await(start("-cp", "target/test-classes", "rmi.RmiTest$UnexportLast"), "registry unexported");
        assertTrue(out.contains("registry unexported: true"), out);
    }

    /** Activates objects A and B in a new group, then B again. */
    public static class ActivateTwice {
        public static class Activated extends UnicastRemoteObject {
            /**
             * The constructor activation calls; it ignores both arguments and exports itself
             * through UnicastRemoteObject's implicit no-argument constructor.
             */
            public Activated(ActivationID id, MarshalledObject data) throws RemoteException {}
        }
        public static void main(String[] args) throws Exception {
            // Set first, so that the group sets no RMISecurityManager over the class path.
            System.setSecurityManager(new SecurityManager() { public void checkPermission(java.security.Permission p) {} });
            // The group id refers to an activation system exported inside this VM.
            ActivationGroupID group = new ActivationGroupID(
                (ActivationSystem) UnicastRemoteObject.exportObject(new StandInActivationSystem(), 0));
            // Created with incarnation 1; the returned group is the instantiator used below.
            ActivationInstantiator g = ActivationGroup.createGroup(group, new ActivationGroupDesc(null, null), 1);
            ActivationDesc desc = new ActivationDesc(group, Activated.class.getName(), null, null);
            ActivationID a = new ActivationID(null), b = new ActivationID(null);
            g.newInstance(a, desc);
            // The first activation of B returns its marshalled stub, kept for the comparison.
            MarshalledObject first = g.newInstance(b, desc);
            // Activating B again must return that same MarshalledObject rather than a new
            // instance.
            System.out.println("B again: " + (g.newInstance(b, desc) == first));
            System.exit(0);
        }
    }

    @Test
    void activatingAnObjectAgainAnswersWhatItHas() throws Exception {
        String out = await(start("-cp", "target/test-classes", "rmi.RmiTest$ActivateTwice"), "B again");
        assertTrue(out.contains("B again: true"), out);
    }

    /** Deactivates an object that is not active, then activates it. */
    public static class DeactivateFirst {
        public static void main(String[] args) throws Exception {
            System.setSecurityManager(new SecurityManager() { public void checkPermission(java.security.Permission p) {} });
            ActivationGroupID group = new ActivationGroupID(
                (ActivationSystem) UnicastRemoteObject.exportObject(new StandInActivationSystem(), 0));
            ActivationGroup g = ActivationGroup.createGroup(group, new ActivationGroupDesc(null, null), 1);
            ActivationDesc desc = new ActivationDesc(group, ActivateTwice.Activated.class.getName(), null, null);
            ActivationID a = new ActivationID(null);
            try {
                // a was never activated, so the group reports it unknown; this must not stop the
                // activation below.
                g.inactiveObject(a);
            } catch (UnknownObjectException expected) {
            }
            // Activation runs on its own thread so that a hang shows up through the join timeout
            // instead of blocking main.
            Thread t = new Thread(() -> { try { g.newInstance(a, desc); } catch (Exception e) { e.printStackTrace(); } });
            t.start();
            t.join(10000);
            // true only if newInstance returned within 10 seconds.
            System.out.println("activated: " + !t.isAlive());
            System.exit(0);
        }
    }

    @Test
    void deactivatingAnInactiveObjectLeavesItsIdFree() throws Exception {
        String out = await(start("-cp", "target/test-classes", "rmi.RmiTest$DeactivateFirst"), "activated");
        assertTrue(out.contains("activated: true"), out);
    }

    /** Each instance counts as another factory. */
    public static class PortFactory implements RMIServerSocketFactory, Serializable {
        public ServerSocket createServerSocket(int port) throws IOException { return new ServerSocket(port); }
    }

    public static class Exported extends UnicastRemoteObject {
        public Exported(int port) throws RemoteException { super(port, null, new PortFactory()); }
    }

    @Test
    void remoteObjectReadBackOnATakenPortThrows() throws Exception {
        // Read back, it is exported anew on the port that it still holds.
        Exported obj = new Exported(freePort());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // A plain ObjectOutputStream writes the exported object itself, not a stub.
        new java.io.ObjectOutputStream(bytes).writeObject(obj);
        java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        // Reading the object back exports it again on the same port through a new PortFactory,
        // which is not equal to the first, so the taken port makes the export fail.
        assertThrows(RemoteException.class, in::readObject);
        // The original export still holds the port until it is released here.
        UnicastRemoteObject.unexportObject(obj, true);
    }

    @Test
    void groupDescriptorsWithDefaultsAreEqual() {
        ActivationGroupDesc desc = new ActivationGroupDesc(null, null);
        assertEquals(new ActivationGroupDesc(null, null), desc);
        // Even with a null command environment, getCommandEnvironment returns one with no options.
        assertEquals(0, desc.getCommandEnvironment().getCommandOptions().length);
    }

    @Test
    void blankCodebaseGivesTheContextLoader() throws Exception {
        // A codebase made only of spaces counts as no codebase.
        assertEquals(Thread.currentThread().getContextClassLoader(), RMIClassLoader.getClassLoader(" "));
    }

    @Test
    void proxyInterfaceFoundNowhereIsClassNotFound() {
        // As when a registry with neither class path nor codebase unmarshals a stub.
        assertThrows(ClassNotFoundException.class,
            () -> RMIClassLoader.loadProxyClass(null, new String[] { "rmi.Missing" }, null));
    }

    @Test
    void activationGroupInitBindsItsGroup() throws Exception {
        // Starts the activation system as its own process, with stubs/run as its argument.
        Process system = start("COM.velvivia.rmi.activation.StandInActivationSystem", "stubs/run");
        try {
            // Everything printed before the marker line is kept for the checks below.
            String out = await(system, "registry at 1098 holds");
            assertTrue(out.contains("ActivationGroupInit answered: bound"), out);
            assertTrue(out.contains("ActivationGroup,"), out);
            // The system process must then exit by itself within 30 seconds.
            assertTrue(system.waitFor(30, TimeUnit.SECONDS));
        } finally {
            system.destroy();
        }
    }
}
