package COM.velvivia.pvm;

/**
 * The finalization status gives information about time and memory usage of
 * finalizers.  The memory usage can be used to confirm if finalizers are
 * keeping up with the number of objects that become unreachable.
 */
public class FinalizationStatus 
{
  /**
   * Package-private; GC.getFinalizationStatus creates it with all zeros and passes it to native
   * code to populate.
   */
  FinalizationStatus( long ts, 
		      long fct, 
		      long tobtf, 
		      long tbtf, 
		      long to, 
		      long tb )
  {
    // Each object is a snapshot; GC makes a new one for every status request.
    time_stamp = ts;
    finalizer_cpu_time = fct;
    total_objects_to_be_finalized = tobtf;
    total_bytes_to_be_finalized = tbtf;
    total_objects_finalized = to;
    total_bytes_finalized = tb;
  }

  private long time_stamp;
  private long finalizer_cpu_time;
  private long total_objects_to_be_finalized;
  private long total_bytes_to_be_finalized;
  private long total_objects_finalized;
  private long total_bytes_finalized;

  public long timeStamp()
  {
    return time_stamp;
  }

  public long finalizerCPUTime()
  {
      return finalizer_cpu_time;
  }

  public long totalObjectsToBeFinalized()
  {
    return total_objects_to_be_finalized;
  }

  public long totalBytesToBeFinalized()
  {
    return total_bytes_to_be_finalized;
  }

  public long totalObjectsFinalized()
  {
    return total_objects_finalized;
  }

  public long totalBytesFinalized()
  {
    return total_bytes_finalized;
  }
};
