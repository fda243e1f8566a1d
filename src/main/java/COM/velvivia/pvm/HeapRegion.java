package COM.velvivia.pvm;

/**
 * heap region access
 */

public class HeapRegion {
  private static int count;
  private int gc_heap;
  private int hid;
  private boolean special;

  /**
   * Cannot be constructed outside this class; instances come from the static native getters.
   */
  private HeapRegion()
  {
  }

  /**
   * Get a complete list of all heap regions.
   *
   * @return an array of heap regions.
   */
  public native static HeapRegion[] getAllHeapRegions();


  /**
   * Get a complete list of all static regions.
   *
   * @return an array of static regions.
   */
  public native static HeapRegion[] getAllStaticRegions();


  /**
   * Get a handle to the GC from-region.
   *
   * @return the HeapRegion object for the from-region.
   */
  public native static HeapRegion getFromRegion();


  /**
   * Get a handle to the GC to-region.
   *
   * @return the HeapRegion object for the to-region.
   */
  public native static HeapRegion getToRegion();


  /**
   * Get the current number of heap regions.
   *
   * @return the total number of allocated heap regions
   */
  public native static int getNumRegions();


  /**
   * Get an object for heap region from its id.
   *
   * @param id the ID of the desired heap region
   * @return the HeapRegion object of the specified (valid/existing) region or null if it does not exist
   */
  public static HeapRegion getHeapRegion(int id)
  {
    // Only heap regions are searched, not static regions. The loop reads hid directly because
    // getID would throw for a stale region. A stale match returns null at once instead of
    // searching further, and no match also returns null.
    HeapRegion[] all = getAllHeapRegions();

    for (int i = 0; i < all.length; i++)
      if (all[i].hid == id) {
	
	try {
	  all[i].checkValidity();
	  return all[i];
	}
	catch (IllegalStateException ise) {
	  // the matching region is out of date
	  return null;
	}
      }
    return null;
  }


  /**
   * Get the total number of free fragment in the Java heap.
   *
   * @return the total number of free fragment
   */

  public native static long getTotalFragments();


  /**
   * Get the total number of objects in the Java heap.
   *
   * @return the total number of objects in the Java heap
   */

  public native static long getTotalObjects();


  // object access

  /**
   * Get the number of objects held in a specific heap region.
   *
   * @return the number of objects
   */
  public native int getNumObjects();

  /**
   * Get the number of static objects held in a specific heap region.
   *
   * @return the number of static objects
   */
  public native int getNumStaticObjects();

  /**
   * Get the number of pinned objects in a specific heap region.
   *
   * @return the number of pinned objects
   */
  public native int getNumPinnedObjects();
    

  /**
   * Get the number of free bytes in a specific heap region.
   *
   * @return the number of free bytes
   */
  public native int getFreeSpace();


  /**
   * Get the number of free fragments in a specific heap region.
   *
   * @return the number of free fragments
   */
  public native int getNumFragments();


  /**
   * Get the size of the largest free fragment in a specific heap region.
   *
   * @return the size of the largest free fragment in bytes
   */
  public native int getLargestFragment();


  /**
   * Get a specific heap region's size.
   *
   * @return the size of the heap region in bytes
   */
  public native int getSize();

  /**
   * Get a specific heap region's id.
   *
   * @return the id of the heap region
   * @exception IllegalStateException if HeapRegion is out of date
   */
  public int getID()
  {
    // Throws IllegalStateException for an out-of-date region, so a stale id is never returned.
    checkValidity();
    return hid;
  }

  /**
   * Determine whether the heap region is a static region
   *
   * @return true if the region is a static region.
   */
  public native boolean isStaticRegion();


  /**
   * Determine whether the heap region is a from region.
   *
   * @return true if the region is a from region.
   */
  public native boolean isFromRegion();


  /**
   * Determine whether the heap region is a to region.
   *
   * @return true if the region is a to region.
   */
  public native boolean isToRegion();


  /**
   * Determine whether the heap region is special.
   *
   * @return true if the region is special.
   */
  public native boolean isSpecialRegion();

  
  /**
   * Construct and return a string representation of the heap region
   * including ID and type (static, from or to).
   *
   * @return a String describing the region.
   * @exception IllegalStateException if HeapRegion is out of date
   */
  public String toString()
  {
    // Fails on a stale region before anything is built. Only the first matching label out of
    // static, from and to is appended; a region matching none gets no label.
    checkValidity();
    StringBuffer sb = new StringBuffer("HeapRegion(");

    sb.append(getID());
    sb.append(')');
    if (isStaticRegion()) {
      sb.append(" static");
    }
    else if (isFromRegion()) {
      sb.append(" from");
    }
    else if (isToRegion()) {
      sb.append(" to");
    }
    return sb.toString();
  }

  /**
   * @exception IllegalStateException if HeapRegion is out of date
   */
  private native void checkValidity();
}
