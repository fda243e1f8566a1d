package java.util;

/*
    Binary min-heap of TimerTasks ordered by next execution time.
*/

class TimerTaskHeap {

    /**
     * Slots start at 1 and slot 0 stays null; the children of slot i are 2i and 2i+1.
     */
    TimerTask[] array;
    int current_size = 0;
    private static final int DEFAULT_CAPACITY= 11;


    // Constructor
    TimerTaskHeap() {
	current_size = 0;
	getArray(DEFAULT_CAPACITY);
    }


    boolean isEmpty() {
	if (current_size == 0) return true;
	else return false;
    }

    synchronized boolean contains(TimerTask o) {
	int i;
	boolean returnValue=false;

	if (o == null) return returnValue;
	// Scans every slot; empty slots are null and never match.
	for (i=1; i<array.length; i++)
	    if (array[i] == o)
		returnValue=true;

	return returnValue;
    }


    synchronized void enqueue (TimerTask x) {  
	checkSize();
	int hole = ++current_size;
	// At the root hole/2 is 0, whose null entry stops the climb without a bounds check.
	while(x.lessThan(array[hole/2])) {
	    array[hole] = array[hole/2];
	    hole/=2;
	}
	// array has capacity current_size+1
	array[hole] = x;
    }


    synchronized TimerTask dequeue () {
	
	// The minimum is read before the last element overwrites the root.
	TimerTask min = findMin();
	if (current_size == 0) return min;

	// move the last element to the root and restore the heap
	array[1] = array[current_size];
	array[current_size--] = null;    

	percolateDown(1);
	return min;
    }


    // Constructor support methods

    private void getArray (int capacity) {
	array = new TimerTask[capacity+1];
    }


    // Resize methods
    private synchronized void checkSize() {


	// Resize array
	if (current_size == array.length-1) {
	    TimerTask[] oldarray = array;
	    // Capacity doubles: a full heap of 11 moves to 22 slots plus slot 0.
	    getArray(current_size*2);
	    for (int i = 0; i < oldarray.length; i++)
		this.array[i] = oldarray[i];
	    return;
	} 
    }


    private synchronized void percolateDown(int hole) {
	int child;
	TimerTask tmp = array[hole];

	while (hole * 2 <= current_size) {

	    child = hole * 2;
	    // child != current_size means a right child exists.
	    if (child != current_size && (array[child+1]).lessThan(array[child]))
		child++;
	    if (array[child].lessThan(tmp))
		array[hole] = array[child];
	    else
		break;
	    hole = child;
	}

	array[hole] = tmp;
    }


    public TimerTask findMin() {
	return array[1];
    }

    public void printTree ()
    {
	for (int i = 1; i < array.length; i++)
	    System.out.println (array[i].toString());
    }

    /**
     * Removes all canceled TimerTasks from the heap. Does the removal in O(n) time.
     *
     * @return int value of the number of TimerTasks removed.
     */
    public synchronized int purge() {
        int result = 0;
        int current = 1;

        while (current <= current_size) {
            TimerTask tmp = array[current];
            if (tmp.canceled()) {
                // The last element fills the gap and current is not advanced, so the moved task is
                // tested as well.
                array[current] = array[current_size];
                array[current_size--] = null;
                percolateDown (current);
                result++;
            } else {
                current++;
            }
        }

        for (int i = current_size / 2; i >= 1; i--)
            percolateDown(i);

        return result;
    }
}
