package COM.velvivia.pvm;

/**
 * Helper class for managing JNI attached threads
 */
class Attacher implements Runnable
{
	private Attacher()
	{
	}

	/**
	 * Java thread for handling JNI attached to C threads
	 * with AttachCurrentThread.
	 */
	public synchronized native void run();

  /**
   * Create and start the daemon attacher thread. It is started at
   * priority 10 and lowered to 5 once running.
   *
   * @param group threadgroup to which the thread belongs
   * @return thread
   */
	private static Thread createAndStart(ThreadGroup group)
	{
		Thread t = new Thread(group, new Attacher(), "JNI Attacher thread");
		
		t.setPriority(Thread.MAX_PRIORITY);
		// Daemon status must be set before start, or Thread throws IllegalThreadStateException.
		t.setDaemon(true);
		t.start();
		// Priority 10 covers only the start call; the thread then keeps running at 5.
		t.setPriority(Thread.NORM_PRIORITY);

		return t;
	}
}
