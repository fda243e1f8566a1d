/*
 * Turns each scheduling request into an absolute time in milliseconds, marks the task as scheduled
 * and hands it to a TimerThread, which keeps tasks ordered by next run time and runs them. The
 * constructors create and start that thread, except for the COM.velvivia.util.Timer subclass.
 * Every public schedule call checks that the thread is still usable before the task is enqueued.
 */
package java.util;

/*
    Simple implementation of Timers and TimerTasks
*/

public class Timer {        
    private TimerThread executionThread;
    
    public Timer() {
	// A timer made on a daemon thread gets a daemon execution thread by default.
	this (Thread.currentThread().isDaemon());
    }
     
    public Timer(boolean isDaemon) {
        // These constructors create no thread for the COM.velvivia.util.Timer subclass.
        if (!(this instanceof COM.velvivia.util.Timer)) {
		executionThread = new TimerThread (isDaemon, this);
		executionThread.start ();
        }
    }

    public Timer(String name) { 
	this (name, Thread.currentThread().isDaemon());
    }

    public Timer(String name, boolean isDaemon) {
        if (!(this instanceof COM.velvivia.util.Timer)) {
		executionThread = new TimerThread (isDaemon, this, name);
		executionThread.start ();
        }
    }

    public void schedule(TimerTask tt, long delay) {
	long timeStamp = System.currentTimeMillis();
	if (delay < 0)
	    throw new IllegalArgumentException("Negative delay.");

	// Catches overflow: a delay such as Long.MAX_VALUE added to the current time wraps to a
	// negative sum.
	if((timeStamp + delay) < 0)
	    throw new IllegalArgumentException("Illegal execution time.");
	timeStamp = timeStamp + delay;
	// Checked before tt.schedule, so a canceled timer throws before the task is marked scheduled,
	// and the task can still be used elsewhere.
	checkForErrors ();
	tt.schedule (timeStamp);
	// enqueu throws if the heap already holds this task and wakes the thread so it can wait for a
	// new earlier minimum.
	executionThread.enqueu (tt);
    }
    
    public void schedule(TimerTask tt, Date firstTime) {
	if (firstTime.getTime () < 0)
	    throw new IllegalArgumentException("Illegal execution time.");
	checkForErrors ();
	tt.schedule (firstTime.getTime ());
	executionThread.enqueu(tt);
    }
    
    public void schedule(TimerTask tt, long delay, long period) {
	long timedf = System.currentTimeMillis ();

	if (delay < 0)
	    throw new IllegalArgumentException("Negative delay.");
	
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");

	timedf=timedf + delay;

	// Passing false gives fixed delay: each later run time is taken from the clock when the task
	// is rescheduled.
	schedule(tt, timedf, period, false);

    }

    public void schedule(TimerTask tt, Date firstTime, long period) {
  	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");
	schedule(tt, firstTime.getTime (), period, false);
    }
    
    public void scheduleAtFixedRate(TimerTask tt, long delay, long period) {

        long timesdf = System.currentTimeMillis ();
	if (delay < 0)
	    throw new IllegalArgumentException("Negative delay.");
	
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");

	timesdf=timesdf+delay;
        // Passing true gives fixed rate: each run time is the previous scheduled time plus the
        // period, so runs do not drift.
        schedule(tt, timesdf, period, true);

    }


    public void scheduleAtFixedRate(TimerTask tt, Date firstTime, long period) {
	if (period <= 0)
	    throw new IllegalArgumentException("Non-positive period.");
	schedule(tt,  firstTime.getTime (), period, true);
    }
    
    public void cancel() {
	/* stops thread and cleans heap */
	executionThread.cancel();
    }

    /**
     * Removes all canceled TimerTasks from the Timer.
     *
     * @return int value of the number of TimerTasks removed.
     */
    public int purge() {
        return executionThread.purge();
    }

    private void schedule(TimerTask task, long timed, long period,
	boolean fixedrate) {

	if (timed  < 0)
	    throw new IllegalArgumentException("Illegal execution time.");
	checkForErrors ();
	task.schedule (timed, period, fixedrate);
	executionThread.enqueu(task);
    }

    private void checkForErrors() {
	// A thread that has ended, for example after its Timer became unreachable and its queue
	// emptied, counts as canceled.
	if(executionThread.canceled() || !executionThread.isAlive()) {
	    throw new IllegalStateException("Timer has been canceled.");
	}
    }
}
