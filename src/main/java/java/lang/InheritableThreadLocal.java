package java.lang;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>This class extends <tt>ThreadLocal</tt> to provide inheritance of values
 * from parent thread to child thread: when a child thread is created, the
 * child receives initial values for all inheritable thread-local variables
 * for which the parent has values.
 * 
 */
public class InheritableThreadLocal
<T> extends ThreadLocal {

    /**
     * Computes the child's initial value for this inheritable thread-local
     * variable as a function of the parent's value at the time the child
     * was created.  This method is called from within the parent thread
     * before the child is started.
     * <p>
     * This method merely returns its input argument, and should be overridden
     * if a different behavior is desired.
     *
     * @param parentValue the parent thread's value
     * @return the child thread's initial value
     */
    protected T childValue(T parentValue) {
        // Returns the same reference, so a mutable value is shared by parent and child.
        return parentValue;
    }

    /**
     * Copies the inheritable thread-local values of the current thread
     * to the given new thread, passing each through childValue.
     * 
     * @param newborn the newly created thread
     */
    static void setInheritableThreadLocals(Thread newborn) {
    
    	// We get the thread local pool from the current thread, which has
    	// created the newborn thread 
    	HashMap threadLocals = Thread.currentThread().threadLocals;
    	// With no map in the parent, the child's map is left untouched.
    	if (threadLocals == null)
    		return;
    	
    	// childValue runs inside this iteration over the parent's HashMap, so overrides must not
    	// add or remove the current thread's entries.
    	Iterator it = threadLocals.entrySet().iterator();
    	while (it.hasNext())
    	{
    		Map.Entry tLocalEntry = (Map.Entry)it.next();
    		// Plain ThreadLocal entries are not passed on.
    		if ( tLocalEntry.getKey() instanceof InheritableThreadLocal ) {
    			InheritableThreadLocal iTLocal = (InheritableThreadLocal)tLocalEntry.getKey();

    			// If the child thread (newborn) hasn't any thread local yet,
    			// we alloc a new container.
    			if ( newborn.threadLocals == null )
    				newborn.threadLocals = new HashMap();
    			
    			// With childValue method we can set e.g. null thread local value.
    			// Or set it to a different value as the underlying parent value.
    			newborn.threadLocals.put(iTLocal, iTLocal.childValue(tLocalEntry.getValue()));
    		}
    	}
    }
    
}
