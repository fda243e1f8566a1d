/*
 * Immutable snapshot of heap and collector counters for one logged event, tagged with a type code;
 * GC.getNextEvent hands these out, and each field is set once in the constructor and read back
 * through a getter.
 */
package COM.velvivia.pvm;

public class HeapEvent
{
  final private int event_type;
  final private boolean buffer_overflow;
  final private long time_stamp;
  final private long heap_size;
  final private long gc_cpu_time;
  final private long bytes_allocated;
  final private long objects_allocated;
  final private long bytes_in_memory;
  final private long objects_in_memory;
  final private long free_bytes;
  final private long free_fragments;

	/**
	 * These are the codes eventType() reports when the constructor is given one of them; the
	 * constructor itself accepts any int unchecked.
	 */
	public static final int HEAP_RESIZE_EVENT = 1;
	public static final int GC_START_EVENT = 2;
	public static final int GC_COMPLETE_EVENT = 3;
	public static final int WAKEUP_EVENT = 4;

  public HeapEvent(int type,
              long ts,
              long hs,
              long gcct, 
              long ba,
              long oa,
              long bim, 
              long oim, 
	      long fb,
	      long ff)
  {
    event_type = type;
    // No constructor argument sets this flag, so overflow() returns false for every object built
    // through this constructor.
    buffer_overflow = false;
    time_stamp = ts;
    heap_size = hs;
    gc_cpu_time = gcct;
    bytes_allocated = ba;
    objects_allocated = oa;
    bytes_in_memory = bim;
    objects_in_memory = oim;
    free_bytes = fb;
    free_fragments = ff;
  }

  public int eventType()
  {
    return event_type;
  }

  public boolean overflow()
  {
    return buffer_overflow;
  }

  public long timeStamp()
  {
    return time_stamp;
  }

  public long heapSize()
  {
    return heap_size;
  }

  public long gcCPUTime()
  {
      return gc_cpu_time;
  }

  public long bytesAllocated()
  {
    return bytes_allocated;
  }

  public long objectsAllocated()
  {
    return objects_allocated;
  }

  public long bytesInMemory()
  {
    return bytes_in_memory;
  }

  public long objectsInMemory()
  {
      return objects_in_memory;
  }

  /**
   * These two getters return the last two constructor arguments, ff and fb, in the reverse of
   * their constructor order.
   */
  public long freeFragments()
  {
      return free_fragments;
  }

  public long freeBytes()
  {
      return free_bytes;
  }

};
