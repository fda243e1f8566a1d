/*
 * Maintains a tree of thread groups in which each group keeps its own threads in the Vector
 * threads and its subgroups in children, and each group except the root links to its parent. The
 * public constructors attach a new group to its parent and copy the parent's priority cap and
 * daemon flag. Counting, enumeration, listing and the bulk thread operations walk this tree
 * depth-first. destroy detaches a group and its subtree, and removeThread lets an emptied daemon
 * group destroy itself. Uncaught exceptions travel up to the root, which falls back to the default
 * handler or to stderr.
 */
package java.lang;

import COM.velvivia.pvm.PercThread;
import COM.velvivia.pvm.ThreadGroupInsider;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class ThreadGroup implements Thread.UncaughtExceptionHandler {

    /**
     * Threads registered directly in this group; removeThread takes them out, and destroy refuses
     * to run while any remain.
     */
    Vector threads;

    private String nm;

    /**
     * Null only for a group built by the parentless constructor, which is where the upward walks
     * in uncaughtException and parentOf stop.
     */
    ThreadGroup parent;

    private Vector children;

    /**
     * Starts at the parent's value (the extended maximum for a root) and can only be lowered,
     * through setMaxPriority.
     */
    private int maxPriority;

    private boolean daemon;

    private boolean destroyed;

    public ThreadGroup(String nm) {
        // The parent is the group of the calling thread, so the new group inherits that group's
        // priority cap and daemon flag.
        this(Thread.currentThread().getThreadGroup(), nm);
    }

    public ThreadGroup(ThreadGroup parent, String nm) {
        parent.checkAccess();
        // A destroyed parent has given up its children, so attaching a new group to it is refused.
        if( parent.isDestroyed() ) {
            throw new IllegalThreadStateException();
        }

        this.parent = parent;
        this.nm = nm;
        this.maxPriority = this.parent.maxPriority;
        this.daemon = this.parent.daemon;
        this.children = new Vector();
        this.threads = new Vector();
        this.parent.children.addElement(this);
    }

    // Creates a group without a parent.
    ThreadGroup(String nm, boolean daemon) {
        this.nm = nm;
        // With no parent to inherit from, a root starts at the extended priority ceiling, which
        // getMaxPriority caps when reporting it.
        this.maxPriority = PercThread.MAX_EXTENDED_PRIORITY;
        this.daemon = daemon;
        this.children = new Vector();
        this.threads = new Vector();
    }

    public final String getName() {
        return this.nm;
    }

    public final ThreadGroup getParent() {
        checkAccess();
        return parent;
    }

    public final int getMaxPriority() {
		int res = maxPriority;
		// priorities above 10 are only reported when extended priorities are enabled
		if (res > Thread.MAX_PRIORITY && !PercThread.USE_EXTENDED_PRIORITIES)
			res = Thread.MAX_PRIORITY;
		return res;
    }

    public final boolean isDaemon() {
        return daemon;
    }

    public synchronized boolean isDestroyed() {
        return destroyed;
    }
    
    public final void setDaemon(boolean daemon) {
        checkAccess();
        this.daemon = daemon;
    }

    public final void setMaxPriority(int maxPriority) {
        checkAccess();
        // Raising the cap is ignored. For example, with a cap of 5, a request of 7 returns here
        // and changes nothing, while a request of 3 sets the cap to 3.
        if (maxPriority >= this.maxPriority) {
            return;
        }
        if (maxPriority < Thread.MIN_PRIORITY)
            maxPriority = Thread.MIN_PRIORITY;
        this.maxPriority = maxPriority;
        // Each child applies the same rule, so children already below the new cap keep their lower
        // value. With a new cap of 3, a child at 5 drops to 3 and a child at 2 stays at 2.
        for (int i = 0; i < children.size(); i++)
            ((ThreadGroup) children.elementAt(i))
                    .setMaxPriority(maxPriority);
    }

    public final boolean parentOf(ThreadGroup g) {
        // Walks up from g through each parent, so a group counts as its own parent, and a null g
        // or a group in another tree gives false.
        for (; (g != null) && (g != this); g = g.parent)
            ;
        if (g == this)
            return true;

        return false;
    }

    public final void checkAccess() {
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkAccess(this);
    }

    public int activeCount() {
        // Counts every registered thread without checking isAlive, then adds the totals of all
        // descendant groups.
        int num = threads.size();
        for (int i = 0; i < children.size(); i++)
            num += ((ThreadGroup) children.elementAt(i)).activeCount();
        return num;
    }

    public int enumerate(Thread[] list) {
        checkAccess();
        return enumerate(list, 0);
    }

    public int enumerate(Thread[] list, boolean recurse) {
        checkAccess();
        if (recurse)
            return enumerate(list, 0);
        else
            return copyThreads(list, 0);
    }

    public int activeGroupCount() {
        // Counts direct children plus all deeper groups. For a root with two children, one of
        // which has a child of its own: 2 + (1 + 0) + 0 = 3.
        int num = children.size();
        for (int i = 0; i < children.size(); i++)
            num += ((ThreadGroup) children.elementAt(i))
                    .activeGroupCount();
        return num;
    }

    public int enumerate(ThreadGroup[] list) {
        checkAccess();
        return enumerate(list, 0);
    }

    public int enumerate(ThreadGroup[] list, boolean recurse) {
        checkAccess();
        if (recurse)
            return enumerate(list, 0);
        else
            return copyGroups(list, 0);
    }

    @Deprecated
    public final void stop() {
        checkAccess();

        // The thread list and the child list are each locked only while they are iterated, and
        // each child repeats its own access check when it recurses.
        synchronized (threads) {
            Enumeration tenum = threads.elements();
            while (tenum.hasMoreElements())
                ((Thread) tenum.nextElement()).stop();
        }

        synchronized (children) {
            Enumeration genum = children.elements();
            while (genum.hasMoreElements())
                ((ThreadGroup) genum.nextElement()).stop();
        }
    }

    @Deprecated
    public final void suspend() {
        checkAccess();

        synchronized (threads) {
            Enumeration tenum = threads.elements();
            while (tenum.hasMoreElements())
                ((Thread) tenum.nextElement()).suspend();
        }

        synchronized (children) {
            Enumeration genum = children.elements();
            while (genum.hasMoreElements())
                ((ThreadGroup) genum.nextElement()).suspend();
        }
    }

    public final void interrupt() {
        checkAccess();

        synchronized (threads) {
            Enumeration tenum = threads.elements();
            while (tenum.hasMoreElements())
                ((Thread) tenum.nextElement()).interrupt();
        }

        synchronized (children) {
            Enumeration genum = children.elements();
            while (genum.hasMoreElements())
                ((ThreadGroup) genum.nextElement()).interrupt();
        }
    }

    @Deprecated
    public final void resume() {
        checkAccess();

        synchronized (threads) {
            Enumeration tenum = threads.elements();
            while (tenum.hasMoreElements())
                ((Thread) tenum.nextElement()).resume();
        }

        synchronized (children) {
            Enumeration genum = children.elements();
            while (genum.hasMoreElements())
                ((ThreadGroup) genum.nextElement()).resume();
        }
        
    }

    public final void destroy() {
        checkAccess();

        Vector groupCopy;
        // The check and the state change happen under this group's lock. Swapping in an empty
        // children list lets the subgroups be destroyed outside that lock.
        synchronized (this) {
            if (destroyed || (threads.size() != 0)) {
                throw new IllegalThreadStateException();
            }

            // Marking this group destroyed before recursing matters: when each child removes
            // itself below, it sees this group as empty but already destroyed, so it does not
            // destroy this group a second time.
            destroyed = true;
            
            groupCopy = this.children;
            this.children = new Vector(0);
        }

        for (int i = 0; i < groupCopy.size(); i++)
            ((ThreadGroup) groupCopy.elementAt(i)).destroy();

        // Removes this group from its parent. If the parent is then left with no threads and no
        // groups, waiters on the parent's monitor are woken, and a daemon parent that is not yet
        // destroyed is destroyed as well, which can cascade further up the tree.
        if (parent != null) synchronized (parent) {

            parent.children.removeElement(this);
            if (parent.children.isEmpty() && parent.threads.isEmpty()) {
                parent.notifyAll();
                
                if(parent.isDaemon() && !parent.isDestroyed()) {
                	parent.destroy();
                }
            }
        }
    }

    public void list() {
        list(0);
    }

    public void uncaughtException(Thread t, Throwable e) {
        // Non-root groups only forward the call, so handling always happens at the root of the
        // tree.
        if (parent != null) {
            parent.uncaughtException(t, e);
        } else if (Thread.defaultUncaughtExceptionHandler != null) {
            // Anything the default handler throws is swallowed, so a failing handler cannot
            // propagate out of this method.
            try {
                Thread.defaultUncaughtExceptionHandler.uncaughtException(t, e);
            } catch (Throwable ignored) {
            }
        } else if (!(e instanceof ThreadDeath)) {
            // ThreadDeath is reported silently. For a null throwable only this prefix line is
            // printed.
            System.err.print("Exception in thread \"" + t.getName() + "\" ");
            
    		if (e != null && Throwable.class.isAssignableFrom(e.getClass())) {
    			e.printStackTrace();
    		}
        }
    }

    @Deprecated
    public boolean allowThreadSuspension(boolean b) {
        // Ignores its argument and reports true in every case.
        return true;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append("[name=").append(nm);
        // Uses the reported priority, which may be capped, unlike getRealMaxPriority.
        buf.append(",maxpri=").append(getMaxPriority());
        buf.append(']');
        return String.valueOf(buf);
    }

    final int getRealMaxPriority() {
        return maxPriority;
    }
    
	private static class Insider extends ThreadGroupInsider {

		Insider() {
		}

		/**
		 * Collects the threads of tg and of every descendant group into one flat array, visiting
		 * depth-first: a group's own threads come before those of its children.
		 */
		public Thread[] enumerate(ThreadGroup tg) {
			ArrayList l = new ArrayList();
			enumerate(tg, l);
			return (Thread[]) l.toArray(new Thread[l.size()]);
		}
		
		private static void enumerate(ThreadGroup tg, ArrayList l) {
			l.addAll(tg.threads);
			Enumeration genum = tg.children.elements();
            while (genum.hasMoreElements()) {
            	enumerate((ThreadGroup) genum.nextElement(), l);
            }
		}
	}
	
    static {
		// A single Insider instance is created when the class is initialized.
		new Insider();
    }

    private int enumerate(Thread[] list, int n) {
        // Fills the array with this group's live threads and then with each child's subtree in
        // order. It stops descending once the array is full, silently dropping the rest, and
        // returns the index of the next free slot, which equals the number of entries filled.
        n = copyThreads(list, n);

        Enumeration genum = children.elements();
        while (genum.hasMoreElements() && n < list.length) {
            n = ((ThreadGroup) genum.nextElement()).enumerate(list,
                    n);
        }
        return n;
    }

    private int copyThreads(Thread[] list, int n) {

        Enumeration tenum = this.threads.elements();
        // Dead threads are skipped and do not take a slot.
        while (tenum.hasMoreElements() && n < list.length) {
            Thread t = (Thread) tenum.nextElement();
            if (t.isAlive())
                list[n++] = t;
        }
        return n;
    }

    private int enumerate(ThreadGroup[] list, int n) {

        // Copies all direct children first and then recurses into each child, so a child's own
        // subgroups follow after the whole sibling level.
        n = copyGroups(list, n);

        Enumeration genum = children.elements();
        while (genum.hasMoreElements() && n < list.length) {
            n = ((ThreadGroup) genum.nextElement()).enumerate(list,
                    n);
        }
        return n;
    }

    private int copyGroups(ThreadGroup[] list, int n) {

        Enumeration genum = children.elements();

        // The copy is cut off at the array's length. For example, with a length of 5, n = 3 and 4
        // children, the copy stops at 5 after 2 groups, and 5 is returned.
        int numToCopy = children.size() + n;

        if (numToCopy > list.length)
            numToCopy = list.length;

        for (int i = n; i < numToCopy; i++) {
            list[i] = (ThreadGroup) genum.nextElement();
        }

        return numToCopy;
    }

    private void list(int nspaces) {

        // Each nesting level indents 4 more spaces, and a group's threads are printed 4 spaces
        // deeper than the group line.
        for (int i = 0; i < nspaces; i++)
            System.out.print(' ');
        System.out.println(toString());

        Enumeration tenum = threads.elements();
        while (tenum.hasMoreElements()) {
            for (int i = 0; i < nspaces + 4; i++)
                System.out.print(' ');
            System.out.println(tenum.nextElement().toString());
        }

        Enumeration genum = children.elements();
        while (genum.hasMoreElements())
            ((ThreadGroup) genum.nextElement()).list(nspaces + 4);
    }

    // Renames the thread to "gc" and adds it to this group.
    private void insertThread(Thread t) {
		t.setName("gc");
        threads.addElement(t);
    }

    private synchronized boolean removeThread(Thread t) {

        // The lock on this group guards the removal together with the follow-up checks.
        threads.removeElement(t);

        if (threads.isEmpty()) {
            // Wakes threads that are waiting on this group's monitor for it to become empty of
            // threads.
            notifyAll();
        }
        
        // An empty daemon group destroys itself, which also detaches it from its parent and may
        // cascade further up. This method returns true in every case.
        if (!destroyed && daemon && threads.isEmpty() && children.isEmpty()) {
            destroy();
        }

        return true;
    }
}
