package java.lang.ref;

/**
 * Phantom reference objects, which are enqueued after the collector
 * determines that their referents may otherwise be reclaimed.  Phantom
 * references are most often used to schedule post-mortem cleanup actions.
 */
public class PhantomReference<T> extends Reference<T> {
	
	private Object referentCopy;
	private Object link;

	/**
	 * Creates a new phantom reference that refers to the given object
     * and is registered with the given queue.
     *
     * @param referent the object to which the new phantom reference
     * will refer.
     * @param queue  the queue with which the reference is to be registered,
     * or null if registration is not required
	 */
	public PhantomReference(T referent, ReferenceQueue<? super T> queue) {
		// The referent is kept in the base class but never handed out; a null queue makes
		// enqueue() return false.
		super(referent, queue, PHANTOM_REFERENCE);
	}

    /**
     * Returns this reference object's referent.  Because the referent of a
     * phantom reference is always inaccessible, this method always returns
     * <code>null</code>.
     *
     * @return  <code>null</code>
     */
	public T get() {
		return null;
	}

    /**
     * Clears this reference object's referent and the copy of it kept
     * by this phantom reference.  It does not perform any queue management.
     */
	public void clear() {
		super.clear();
		// Both copies are dropped; the queue and the isEnqueued() state are left unchanged.
		referentCopy = null;
	}
}
