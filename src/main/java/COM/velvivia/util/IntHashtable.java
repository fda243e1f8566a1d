/*
 * Stores each int value as an Integer in a Hashtable, with every method synchronized on this
 * object.
 */
package COM.velvivia.util;

import java.util.Hashtable;

/**
 * A table from object keys to int values. get returns -1 for a key that is
 * not in the table.
 */
public class IntHashtable {

    private final Hashtable table = new Hashtable();

    public synchronized int get(Object key) {
        Integer value = (Integer) table.get(key);
        // A stored -1 and a missing key both return -1.
        return value == null ? -1 : value.intValue();
    }

    public synchronized void put(Object key, int value) {
        table.put(key, Integer.valueOf(value));
    }

    public synchronized void remove(Object key) {
        table.remove(key);
    }
}
