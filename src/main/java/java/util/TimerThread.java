package java.util;

import COM.velvivia.util.Nameable;

import java.lang.ref.WeakReference;

/*
    The thread that runs the tasks of a Timer.

    Depends on the TimerTask and TimerTaskHeap classes
*/

class TimerThread extends Thread {
    private TimerTaskHeap heap;
    /**
     * Held weakly so an unreferenced Timer can be collected; once it is gone and no tasks remain,
     * the thread ends.
     */
    private WeakReference _parent;
    private boolean _canceled;
    Object waiter = new Object();
    /**
     * Bounds each idle wait, so a collected parent is noticed within about five seconds.
     */
    private final static long WAIT_TIME = 5000;

    TimerThread(boolean isDaemon, Timer parent) {
        setDaemon(isDaemon);
        _canceled = false;
        _parent = new WeakReference(parent);
        heap = new TimerTaskHeap();
    }

    TimerThread(boolean isDaemon, Timer parent, String timerName) {
        super(timerName);
        setDaemon(isDaemon);
        _canceled = false;
        _parent = new WeakReference(parent);
        heap = new TimerTaskHeap();
    }

    public void run() {
        /*
           Repeating Tasks should be rescheduled before
           performed
        */
        boolean first = true;
        try {
            while(!_canceled) {
                TimerTask tt = null;
                // All heap access by this thread happens under waiter, the same monitor that
                // enqueu, purge and cancel notify on.
                synchronized (waiter) {
                    if(heap.isEmpty()) {
                        if (_parent.get() == null)
                            _canceled = true;
                        else 
                            try {
                                waiter.wait(WAIT_TIME);
                            } catch(InterruptedException e){}
                        continue;
                    }

                    // set name if this is the first time after init
                    if (first) {
                        // if we are still alive, set the name.
                        Timer parent = (Timer) _parent.get();
                        if (parent != null && parent instanceof Nameable) {
                            setName(((Nameable)parent).getName());
                        }
                        first = false;
                    }

                    TimerTask check = heap.findMin();

                    if (check == null) {
                        continue;
                    }

                    /*
                    Did we get awaken because a new TimerTask smaller then the current
                    min was added to the Timer? or by slow spurious wakeups? or
                    was this the min that was added? Must check it properly
                    so we raise the appropreate exceptions, if any
                    */

                    if (!check.canceled() && !_canceled) {
                        long waitTime = check.nextTime() - System.currentTimeMillis();
                        // Every wakeup re-reads the minimum, because enqueu or purge may have put
                        // an earlier task at the root; waiting ends only when that task is due.
                        while(waitTime > 0  && !_canceled) {
                            try{
                                waiter.wait(waitTime);
                            } catch(InterruptedException e) {
                            }

                            check = heap.findMin();
                            if (check == null) {
                                break;
                            }
                            waitTime = check.nextTime() - System.currentTimeMillis();
                        }
                    }

                    // Takes the current root, which may differ from the task examined before
                    // waiting.
                    tt =  heap.dequeue();

                    if(tt == null || (tt != null && (tt.canceled() || _canceled))) {
                        continue;
                    }				
                }

                // Rescheduled before running so scheduledExecutionTime reports this run and a
                // fixed-rate period counts from the planned time; the task runs outside waiter so
                // others can schedule meanwhile.
                if(tt.repeats()) {
                    tt.reschedule();
                    heap.enqueue(tt);
                }    

                // An exception from run ends the loop and the thread, after which the Timer
                // reports itself canceled.
                tt.run();
            }
        } finally {
            // Drops the heap so pending tasks can be collected.
            heap = null;
        }

        return;
    }

    /**
     * Performs a purge on the TimeTaskHeap associated with the TimerThread. see TimerTaskHeap.purge()
     *
     * @return int value of the number of TimerTasks removed.
     */
    public int purge() {
        int result = heap.purge();

        if (result != 0) {
            /*
               We removed task(s). We want to wait with the next lowest object as we may be waiting with the soon to be removed one.
             */
            // notify thread to get out of wait();
            synchronized (waiter) {
                // Wakes the thread so it stops waiting on a removed task and reads the new
                // minimum.
                waiter.notify();
            }
        }

        return result;
    }

    boolean canceled() {
        return _canceled;
    }

    void cancel() {
        _canceled = true;
        // notify thread to get out of wait();
        synchronized (waiter) {
            waiter.notify();
        }
    }

    void enqueu(TimerTask tt) {
      synchronized (waiter) {
	// Rejects a task that is already in this heap.
	if (heap.contains (tt)) {
	  throw new IllegalStateException ("TimerTask has already been scheduled."); 
	}
	else { 
	    heap.enqueue(tt);
	    // notify thread to get out of wait();
	    waiter.notify();
	}
	}
    }
}
