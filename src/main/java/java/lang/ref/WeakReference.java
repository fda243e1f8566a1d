package java.lang.ref;

/**
 * Weak reference objects, which do not prevent their referents from being
 * reclaimed by the garbage collector.  A weak reference to an object is an
 * object that is not strong enough do not prevent the object from being 
 * reclaimed by means of garbage collection.  
 *
 * <p> Once the garbage collector has determined that an object is weakly
 * reachable, one of the application's running threads will be
 * allowed to access the object again.  If the object's <code>finalize</code>
 * method is invoked at that time, then it may return the object to a 
 * strongly reachable state, in which case the object will not yet be reclaimed.
 * An object that has been revived in this manner, 
 * or an object that was never finalized, may then be reclaimed.  
 *
 * <p> Weak references are most often used to implement canonicalizing
 * mappings.  
 * 
 * <p> A reference object is registered with a queue, then it may be polled 
 * for objects whose referent's (i.e, the referencing objects) have been 
 * determined to be appropriate for garbage collection. 
 * 
 * <p> Any number of weak references to a given 
 * object object reference that may be present in the program,
 * however a weak reference may only refer to one object reference at a time. 
 *
 */

public class WeakReference<T> extends Reference<T> {
	/**
	 * Creates a new weak reference that refers to the given object.  
     * A call to get on this reference object will return this reference 
     * object's referent, <code>referent</code>.
	 *
	 * @param referent the object to which the new Weak reference
	 * will refer.
	 */
	public WeakReference(T referent) {
		// No queue is registered, so enqueue() on this reference always returns false. The
		// WEAK_REFERENCE tag is what tells it apart from soft and phantom references, which share
		// the same fields.
		super(referent, null /* reference queue */, WEAK_REFERENCE);
	}

	/**
	 * Creates a new weak reference that refers to the given object and is
	 * registered with the given queue.
	 *
	 * <p> The new reference object will be added to the given queue and
	 * will be enqueued after the referent is determined to be a perfect
	 * target for garbage collection.  
	 *
	 * @param referent the object to which the new weak reference
     * will refer.
	 * @param queue the queue with which the reference is to be registered.
	 */
	public WeakReference(T referent, ReferenceQueue<? super T> queue) {
		// A null queue is accepted and behaves like the one-argument constructor. The referent
		// stays reachable through get() until it is cleared.
		super(referent, queue, WEAK_REFERENCE);
	}
}
