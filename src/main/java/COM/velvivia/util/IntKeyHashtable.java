/*
 * Stores each int key as an Integer in a Hashtable, with every method synchronized on this object.
 */
package COM.velvivia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A table from int keys to object values, as the runtime keeps its open
 * files, sockets and directory lists by descriptor. get and remove return
 * null for a key that is not in the table.
 */
public class IntKeyHashtable {

    private final Hashtable table;

    public IntKeyHashtable(int initialCapacity) {
        table = new Hashtable(initialCapacity);
    }

    public synchronized Object get(int key) {
        return table.get(Integer.valueOf(key));
    }

    public synchronized Object put(int key, Object value) {
        // Returns the value that was there before, or null when the key is new.
        return table.put(Integer.valueOf(key), value);
    }

    public synchronized Object remove(int key) {
        return table.remove(Integer.valueOf(key));
    }

    /** The keys in the table now, in no particular order. */
    public synchronized int[] getKeys() {
        // The array is sized and filled while holding the same lock, so the table can't change
        // size in between and every slot is filled.
        int[] keys = new int[table.size()];
        int i = 0;
        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            keys[i++] = ((Integer) e.nextElement()).intValue();
        }
        return keys;
    }

    public synchronized Enumeration elements() {
        return table.elements();
    }

    public synchronized int size() {
        return table.size();
    }

    public synchronized void clear() {
        table.clear();
    }
}
