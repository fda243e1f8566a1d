package java.lang.ref;

/**
 * Soft reference objects, which are cleared at the discretion of the garbage
 * collector.  A soft reference to an object is one that is not strong enough
 * to prevent the object from being reclaimed by the garbage collector.  
 *
 */
public class SoftReference<T> extends Reference<T> {

	/**
	 * Creates a new soft reference that refers to the given object.  
     * A call to get on this reference object will return this reference 
     * object's referent, <code>referent</code>.
	 *
	 * @param referent the object to which the new soft reference
     * will refer.
	 */
	public SoftReference(T referent) {
		// No queue is registered, so enqueue() on this reference always returns false.
		super(referent, null /* reference queue */, SOFT_REFERENCE);
	}

   /**
     * Creates a new soft reference that refers to the given object and is
     * registered with the given queue.
     *
     * <p> The new reference object will be added to the given queue and
     * will be enqueued after the referent is cleared.
     *
     * @param referent the object to which the new soft reference
     * will refer.
     * @param queue the queue with which the reference is to be registered.
     */
	public SoftReference(T referent, ReferenceQueue<? super T> queue) {
		// The SOFT_REFERENCE tag is all that separates this from a weak reference; both keep the
		// referent in the same field.
		super(referent, queue, SOFT_REFERENCE);
	}
	
	/**
     * Returns this reference object's referent.  If the referent has
     * not been cleared, the referent is returned; otherwise, if 
     * <code>referent</code> was initialized with <code>null</code>
     * the <code>null</code> value is returned.
     *
     * @return   The object to which this reference refers, or
     *           <code>null</code> if <code>referent</code> has been cleared.
     */	
	public T get() {
		// Same result as the base get(): the stored referent, or null once cleared.
		return super.get();
	}
}
