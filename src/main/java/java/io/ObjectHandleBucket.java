package java.io;

import java.lang.ref.WeakReference;

/**
 * Chained table entry. It holds its object weakly so the table does not keep it alive.
 */
final class ObjectHandleBucket {
    ObjectHandleBucket(Object obj, int handle, ObjectHandleBucket bucket) {
	    this.obj = new WeakReference(obj);
	    this.handle = handle;
	    next = bucket;
    }

    public boolean equals(Object o) {
    	if (o == obj) return true;
    	return false;
    }

    public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append(obj.toString());
	    sb.append('=');
	    sb.append(handle);
	    return sb.toString();
    }

    WeakReference obj; // Object.  Object may be nulled if it is reclaimed by the GC.
    int handle; // -1 when the object has been replaced
    /**
     * When handle is -1, lookups continue with this object's entry.
     */
    Object replacement;
    ObjectHandleBucket next;
    boolean unshared;
}
