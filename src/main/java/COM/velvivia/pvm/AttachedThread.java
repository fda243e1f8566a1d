package COM.velvivia.pvm;

/**
 * Thread that is attached to a C thread
 */
class AttachedThread implements Runnable
{
  /**
   * The constructor is private, so instances are only made through create.
   */
  private AttachedThread()
  {
  }

	/**
	 * Java thread attached to a C thread
	 */
	public void run()
	{
	}
	
  /**
   * Create a Java thread for a C thread in the given thread group.
   * The thread is left unnamed if no name is given.
   *
   * @param name the name of the thread
   * @param group threadgroup to which the thread belongs
   * @return thread
   */
	private static Thread create(String name, ThreadGroup group)
	{
		// With no name, Thread assigns its own default name.
		if(name == null)
			return new Thread(group,new AttachedThread());
			
		return new Thread(group, new AttachedThread(), name);
	}
}
