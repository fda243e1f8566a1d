package java.lang.ref;

/**
 * Add/Remove Reference objects to queue. 
 * 
 */
public class ReferenceQueue<T> {
	private Reference head;
	private Reference tail;
	private Thread blocked; /* Potentially a waiting thread */
	private native Reference<? extends T> getNext(boolean block, long millis);
	private native boolean add(Reference object);
	
	boolean enqueue(Reference object) {
		return add(object);
	}

	/**
	 * Polls the reference queue to remove the next reference object.
	 *
	 * @return next reference object in queue or null if queue is empty.
	 */
	public Reference<? extends T> poll() {
		// block=false: returns at once, with null when nothing is queued.
		return getNext(false, 0);
	}

	/**
	 * Removes the next reference object from
	 * queue, blocking if none is available.
	 * 
	 * @return next reference object in queue or null if queue is empty.
	 * @exception InterruptedException If the thread is interrupted.
	 */
	public Reference<? extends T> remove() throws InterruptedException {
		// A zero time with block=true means no limit; remove(0) reaches the same call because 0
		// scales to 0.
		return getNext(true, 0 /* wait forever */ );
	}
	
	/**
	 * Blocks for at most given time waiting for a reference object to be added
	 * to the queue.
	 *
	 * <p> If a timeout occurs then <code>null</code> is returned.  Otherwise,
	 * the next available reference object is removed from the queue and
	 * returned.
	 *
	 * @param  timeout  If positive, block for up to <code>timeout</code>
	 *                  milliseconds while waiting for a reference to be
	 *                  added to this queue.  If zero, block indefinitely.
	 *
	 * @return  A reference object, if one was available within the specified
	 *          timeout period, otherwise <code>null</code>
	 *
	 * @exception  IllegalArgumentException
	 *             If the value of the timeout argument is negative
	 *
	 * @exception  InterruptedException
	 *             If the timeout wait is interrupted
	 */
	public Reference<? extends T> remove(long timeout) 
	throws IllegalArgumentException, InterruptedException {
    	// Negative input is rejected before scaling, so it cannot pass for an overflowed product.
    	if (timeout < 0) {
    		throw new IllegalArgumentException("negative timeout");
    	}
    	// Convert to nano seconds, if > MAX_VALUE wait forever.
    	timeout *= 1000000;  
		// A product that wraps to a negative value is replaced by Long.MAX_VALUE, the longest wait
		// that can be expressed.
		if (timeout < 0) {
			timeout = Long.MAX_VALUE;
		} 
		
		return getNext(true, timeout);
	}
}
