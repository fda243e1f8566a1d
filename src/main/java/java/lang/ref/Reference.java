package java.lang.ref;

/**
 * Abstract base class for reference objects.  
 */
public abstract class Reference<T> {
	public T referent;
	public ReferenceQueue<? super T> q; /* Queue we are registered with */
	private Reference next_on_q;
	private boolean is_enqueued;
	/**
	 * Holds one of the three type constants below, fixed by the subclass constructor.
	 */
	public byte r_type;

    /* reference types */    
    static final byte WEAK_REFERENCE = 0;
    static final byte SOFT_REFERENCE = 1;
    static final byte PHANTOM_REFERENCE = 2;
    
	/**
	 * Reference constructor, creates a concrete Reference object with a
	 * given referent and the reference object. 
	 * 
	 * @param referent 
	 * @param q queue the reference is registered with, or null.
	 * @param r_type reference type.
	 */
	Reference(T referent, ReferenceQueue<? super T> q, byte r_type) {
		// q may be null, in which case enqueue() always returns false.
		this.referent = referent;
		this.q = q;
		this.r_type = r_type;
	}

	/**
	 * Returns this reference object's referent.  If the referent has
     * been cleared, either by the program or by the garbage collector,
     * then this method returns <code>null</code>.
     *
     * @return   The object to which this reference refers, or
     *           <code>null</code> if this reference object has been cleared
	 */
	public T get() {
		return referent;
	}

    /**
     * Clears this reference object.  Invoking this method will not cause this
     * object to be enqueued.
     *
     * <p> This method is invoked only by Java code; when the garbage collector
     * clears references it does so directly, without invoking this method.
     */
	public void clear() {
		// Only the referent is dropped; the queue and the enqueued flag are kept, so a cleared
		// reference can still be enqueued.
		referent = null;
	}

	 /***
	  *  
	  * Tells whether or not this reference object has been enqueued, either by 
	  * the program or by the garbage collector.  @return <code>true</code> if 
	  * and only if this reference object has been enqueued
	  */
	public boolean isEnqueued() {
		return is_enqueued;
	}

    /**
     * Adds this reference object to the queue with which it is registered,
     * if any.  This method itself does not clear this the referent reference. 
     *
     * <p> This method is invoked only by Java code; when the garbage collector
     * enqueues references it does so directly, without invoking this method.
     *
     * @return   <code>true</code> if this reference object was successfully
     *           enqueued; <code>false</code> if it was already enqueued or if
     *           it was not registered with a queue when it was created
     */
	public boolean enqueue() {
		/* Enqueue referent directly into the queue 
		 * associated with reference.
		 */
		if (q == null) {
			// Not registered with any queue: nothing happens and false is reported.
			return false;
		} else {
			// Whether a second enqueue is refused is decided by the queue, not checked here.
			return q.enqueue(this);
		}
	}
}
