/*
 * Gives each thread its own value per ThreadLocal instance by keeping a HashMap in the thread's
 * threadLocals field, keyed by the ThreadLocal and created on first use. On first access, get
 * stores the result of initialValue. containsKey separates a stored null from an absent entry, so
 * initialValue runs again only after remove.
 */
package java.lang;

import java.util.HashMap;

public class ThreadLocal<T> {

    public T get() {
        Thread thread = Thread.currentThread();
        HashMap map = thread.threadLocals;
        T value = null;
        if (map == null) {
            map = thread.threadLocals = new HashMap();
            value = initialValue();
            map.put(this, value);
        } else {
            if (map.containsKey(this)) {
                value = (T) map.get(this);
            } else {
                value = initialValue();
                map.put(this, value);
            }
        }
            
        return value;
    }

    public void set(T object) {
        Thread thread = Thread.currentThread();
        HashMap map = thread.threadLocals;
        if (map == null) {
            map = thread.threadLocals = new HashMap();
        }
        map.put(this, object);
    }
    
    public void remove() {
        Thread thread = Thread.currentThread();
        HashMap map = thread.threadLocals;
        if (map != null) {
            map.remove(this);
        }
    }

    protected T initialValue() {
        return null;
    }
}
