/*
 * Holds one task's scheduling state, guarded by its own lock. Timer calls a schedule method once
 * per task. TimerThread reads nextTime, repeats and canceled, and calls reschedule on a repeating
 * task before running it. _scheduled is never cleared, so a task can be scheduled only once.
 */
package java.util;

/*
    A task that can be scheduled on a Timer.
*/

public abstract class TimerTask implements Runnable {

    private long _nextTime;
    private long _period;
    private boolean _repeats;
    private boolean _canceled;
    private boolean _fixedRate;
    private boolean _scheduled;
    private Object lock = new Object();
 
    
    public abstract void run();
    
    protected TimerTask() {
	_canceled = false;
	_fixedRate = false;
	_nextTime = 0;
	_period = 0;
	_scheduled = false;
    }

    public boolean cancel() {
	 synchronized(lock) {
	     // A second cancel returns false.
	     if (_canceled) return false;
	     _repeats = false;
	     _canceled = true;
	     return true;
	 }
    }
    
    public long scheduledExecutionTime() {
	synchronized(lock) {
	    // reschedule has already advanced _nextTime by one period before run starts. For example,
	    // a fixed-rate task due at 1000 with period 500 holds 1500 while it runs, and this returns
	    // 1000.
	    return _nextTime - _period;
	}
    }

    boolean lessThan(TimerTask compareTask) {
	boolean check = false;
	// A null task compares as not smaller. This ends the heap's sift-up at the unused slot 0.
	if((compareTask != null) && (_nextTime < compareTask._nextTime)){
	    check = true;
	}

	return check;
    }

    boolean repeats() {
	return _repeats;
    }

    boolean canceled() {
	return _canceled;
    }


    void schedule(long timed) {

      synchronized (lock) {
	if (_scheduled == true || _canceled == true) 
	  throw new IllegalStateException ("Task already scheduled or cancelled");
	_scheduled = true;
	_nextTime = timed;
	_repeats = false;
	}
    }

    void schedule(long timed, long period, boolean fixedrate) {

      synchronized (lock) {
	if (_scheduled == true || _canceled == true) 
	  throw new IllegalStateException ("Task already scheduled or cancelled"); 
	_scheduled = true;
	_nextTime = timed;
	_repeats = true;
	_period = period;
	_fixedRate = fixedrate;
	}
    }


    void reschedule () {
       synchronized (lock) {
	if(_fixedRate == false) {
	    _nextTime = (System.currentTimeMillis() + _period);
	} else {
	    _nextTime = (_nextTime + _period);
	}

	// If adding the period overflows past Long.MAX_VALUE, the result is negative and the task
	// stops repeating.
	if (_nextTime < 0) {
	    cancel();
	}
       }
    }

    long nextTime() {
	return _nextTime;
    }
}
