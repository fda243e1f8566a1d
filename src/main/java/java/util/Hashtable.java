package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *  <p>
 *  Hashtable is a synchronized implementation of a Dictionary. A Hashtable is a
 *  data structures useful for providing access to data through a key Object, rather
 *  than from an index (as is the case with arrays and vectors).
 *  </p>
 *
 *  <p>
 *  Hashtables are useful for storing data in which the access is to be performed
 *  based on a key of some type. Every Object used as a key must implement the <code>hashCode()</code>
 *  and <code>equals()</code> methods. Once an Object key is mapped to a value in a hashtable,
 *  that value can only be retrieved if the exact same key Object (== or <code>equals()</code>,
 *  although not necessarily the same copy) is provided to the Hashtable's <code>get()</code>
 *  method.
 *  </p>
 *
 *  <p>
 *  A Hash Table&lsquo;s capacity is the number of entries it can hold. As items are
 *  added to a hashtable, they are said to have a load. When the load reaches a value
 *  called the <code>threshold</code>, then the hashtable's capacity is increased,
 *  and the hashtable is internally reorganized, so that hashing remains efficient.
 *  Each time the hashtable's capacity increases, hashtable's &lsquo;bucket&rsquo; structures
 *  are internally rehashed.
 *  </p>
 *
 *  <p>
 *  By default a hashtable has an initial capacity of 11 entries and a load factor
 *  of 0.75; a capacity and a load factor can also be specified.
 *  </p>
 *
 *  <p>
 *  Iterating through an entire Hashtable can be an expensive operation. Therefore,
 *  it is advised to not choose too high an initial capacity, nor too low a load
 *  factor.
 *  </p>
 *
 *  <p>
 *  Hashtable is designed to support Object Serialization. In order to store
 *  a Hashtable with Serializing, the Hashtable's underlying entries
 *  are stored and recovered as well.
 *  </p>
 *
 * @see Object#hashCode()
 * @see Object#equals(Object)
 */
public class Hashtable<K,V> extends Dictionary<K,V> implements Map<K,V>, Cloneable, Serializable{

    /** Serialization unique identifier.
     *  @see Serializable
     */
    private static final long serialVersionUID = 1421746759512286392L;

    /** Self-made data structure for internal use by a hashtable.
     * A hashtable uses this structure to store the entries in the map.
     */
    private static class HashtableEntry<J,U> implements Map.Entry<J,U>, Cloneable {

        // used for the hashtable implementation.
        private J _key;
        private U _value;
        /**
         * Cached key.hashCode(), compared before equals() on every lookup and reused by rehash(),
         * so a stored key is never asked for its hash again.
         */
        private int _key_hash;
        /**
         * Next entry in the same bucket; null ends the chain.
         */
        private HashtableEntry<J,U> _next;

        // creates a hashtable entry
        public HashtableEntry(final J key, final U value, final HashtableEntry<J,U> next, final int keyHash) {
            _key = key;
            _value = value;
            _next = next;
            _key_hash = keyHash;
        }

        // returns the key (not the hashcode).
        public J getKey() {
            return _key;
        }

        // returns the value.
        public U getValue() {
            return _value;
        }

        // sets the value to something other.
        public U setValue(final U value) {

            // Values may never be null, because get() returns null to mean the key is absent.
            // Entries reached through entrySet() keep that rule too.
            if (value == null)
                throw new NullPointerException();

            final U oldvalue = _value;
            _value = value;

            return oldvalue;
        }

        // determines whether two Entries are equal
        public boolean equals(Object other) {

            // Map.Entry defines the behavior of the equals() method
            if (other == this)
                return true;
            if (!(other instanceof Map.Entry))
                return false;

            final Map.Entry entry = (Map.Entry) other;
            final Object key = entry.getKey();
            final Object value = entry.getValue();

            // a key cannot be null...
            if (key == null || value == null)
                return false;
            // Comparing the cached hash first skips equals() for most keys that merely share the
            // bucket.
            if (key.hashCode() == _key_hash &&
                key.equals(_key) &&
                value.equals(_value))
                return true;

            return false;
        }

        // return the Entry hashcode; combines the hashcodes of the key and value
        public int hashCode() {
            // Key hash XOR value hash, the same pair formula other maps use, so equal pairs hash
            // alike across map types. For example, key hash 6 and value hash 3 give 5.
            return _key_hash ^ _value.hashCode();
        }

        // Does a shallow clone of an entry. Clones all entries up the link.
        public Object clone() {

            HashtableEntry entry = null;

            try {
                entry = (HashtableEntry) super.clone();
            }
            catch (CloneNotSupportedException cnse) {
                throw new InternalError("Clone failed");
            }

            // The recursion copies the rest of the chain, so the copy shares no link with the
            // original, while keys and values stay shared. Recursion depth grows with chain
            // length.
            if (_next != null)
                entry._next = (HashtableEntry) _next.clone();

            return entry;
        }

        // returns the &lsquo;key=value&rsquo; equivalent of the Entry
        public String toString() {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(_key);
            buffer.append("=");
            buffer.append(_value);
            return buffer.toString();
        }
    }

    /** Allows us to give the proper type most of the time
     */
    private class HashtableSet<T> extends AbstractSet<T> {

        private Hashtable<K,V> hm;
        /**
         * One of KEY_ITERATOR, VALUE_ITERATOR or ENTRY_ITERATOR. It picks what the iterator yields
         * and how contains() and remove() test an element.
         */
        private byte type;

        public HashtableSet(final Hashtable<K,V> hm, final byte type) {
            this.hm = hm;
            this.type = type;
        }

        public final Iterator<T> iterator() {
            return hm.getLocalIterator(type);
        }

        public final int size() {
            // Reads the table's count directly, so the view always reports the live size.
            return hm._size;
        }

        public final boolean contains(final Object obj) {

            if (type == KEY_ITERATOR) {
                return hm.containsKey(obj);
            }
            // First we have to check if we are a
            // set made from entrySet() because it
            // is quite different
            else if (type == ENTRY_ITERATOR) {

                if (!(obj instanceof Map.Entry))
                    return false;

                Map.Entry entry = (Map.Entry) obj;
                // A pair counts only if the key is present with an equal value. A null key reaches
                // key.hashCode() and throws NullPointerException.
                return hm._containsEntry(entry.getKey(), entry.getValue());
            }
            // contains(Object) for values() is(are) defined
            // somewhere else
            else
                return hm.containsValue(obj);
        }

        public final boolean remove(final Object obj) {

            // First we have to check if we are a set made from
            // entrySet()
            if (type == ENTRY_ITERATOR) {
                if (!(obj instanceof Map.Entry))
                    return false;

                Map.Entry entry = (Map.Entry) obj;
                return this.hm._removeEntry(entry.getKey(),
                                            entry.getValue(),
                                            true);
            }

            if (type == KEY_ITERATOR) {
                // The value is ignored, so any entry with an equal key is removed.
                return this.hm._removeEntry(obj, null, false);
            }
            // if we are not a set made from entrySet, we are a values()
            // method...
            else synchronized (this.hm) {
                // Values can repeat, and only the first match is removed, scanning buckets from
                // index 0 upward. The unlink bumps _version and lowers _size just as
                // remove(Object) does.
                HashtableEntry previous = null;
                HashtableEntry current = null;

                int i = 0, len = this.hm._entries.length;

                for (; i < len; i++) {
                    previous = null;

                    for (current = this.hm._entries[i];
                         current != null;
                         current = current._next) {
                        if (current._value.equals(obj)) {
                            // we edited the table for the iterator
                            this.hm._version++;

                            // we lost one hashcode
                            this.hm._size--;

                            // Do we have something _before_ this entry?
                            if (previous != null)
                                previous._next = current._next;
                            else
                                this.hm._entries[i] = current._next;

                            // we must destroy this hashcode (clean up
                            // memory garbage...)
                            previous = null;
                            current = null;

                            return true;
                        }

                        previous = current;
                    }
                }

                return false;
            }
        }

        public final void clear() {
            hm.clear();
        }
    }

    private final class HashValues<T> extends HashtableSet<T> {

        public HashValues(final Hashtable<K,V> hm, final byte type) {
            super(hm, type);
        }

        /**
         * Goes through the iterator so that every entry whose value is in col is removed, not only
         * the first as remove(Object) does. Returns true if anything was removed.
         */
        public final boolean removeAll(final Collection<?> col) {
            Iterator itr = this.iterator();
            boolean change = false;
            while (itr.hasNext()) {
                Object obj = itr.next();
                if (col.contains(obj)) {
                    itr.remove();
                    change = true;
                }
            }
            return change;
        }
    }

    /** An enumeration over the keys or the values of a hashtable.
     *  @see Hashtable
     *  @see Enumeration
     */
    private final class HashtableEnumerator<T> implements Enumeration<T> {

        /**
         * Walks the bucket array captured at creation, from the last index down to 0. No version
         * is checked, so changes made to the table while enumerating raise no exception.
         */
        private Hashtable<K,V> ht;
        private byte _type;
        private HashtableEntry[] _entries;
        private int _offset;
        private HashtableEntry<K,V> _head;
        /**
         * Makes hasMoreElements() repeatable. _head moves forward once per element, however often
         * it is called.
         */
        private boolean _search_needed = true;
        private boolean _exhausted = false;

        // helper method that advances _head to the next entry of the
        // hashtable, and marks the enumeration exhausted when none is left
        private final void findEntry() {

            // Takes the same monitor as the synchronized table methods, but only for this single
            // step.
            synchronized (ht) {
                HashtableEntry[] entries = this._entries;

                if (this._head != null)
                    this._head = this._head._next;

                // Pre-decrement moves to the next lower bucket. Once _offset drops below 0, every
                // bucket has been seen.
                while (this._head == null && --this._offset >= 0)
                    this._head = entries[this._offset];

                if (this._head == null)
                    this._exhausted = true;
            }
        }

        public HashtableEnumerator(final Hashtable<K,V> ht, final byte type) {
            this.ht = ht;
            this._type = type;
            this._entries = ht._entries;
            this._offset = this._entries.length;
            // A hashtable could be empty from the start; so, we need to optimize
            // the code to make sure none uses _head if the hashtable was empty
            // when the enumerator was created...
            if (Hashtable.this._size == 0) {
                this._search_needed = false;
                this._exhausted = true;
            }
        }

        public boolean hasMoreElements() {

            if (this._search_needed) {
                this.findEntry();
                this._search_needed = false;
            }

            return !this._exhausted;
        }

        public T nextElement() {

            if (this._search_needed) {
                this.findEntry();
            }

            // this has to be done this way, otherwise code like
            // for (Enumeration e = ht.elements();e.hasMoreElements();) {
            // and
            // while (e.hasMoreElements()) {
            // e.nextElement();
            //
            // will throw a null pointer exception
            if (_exhausted) {
                this._search_needed = false;
                throw new NoSuchElementException("Hashtable Enumerator");
            }

            // Any type other than VALUE_ITERATOR, ENTRY_ITERATOR included, yields the key.
            Object obj;

            // _type == VALUE_ITERATOR, returns values
            if (_type == VALUE_ITERATOR)
                obj = this._head._value;
            else
                // _type == KEY_ITERATOR, returns key
                obj = this._head._key;

            // The next call first advances past the element just returned.
            this._search_needed = true;
            return (T) obj;
        }
    }

    // this class isn't thread safe.
    private class HashtableIterator<T> implements Iterator<T> {
        /**
         * Fail-fast iterator over the buckets from the last index down. It snapshots the array,
         * the version and the count, and stops after the number of elements present at creation.
         */
        private byte _type;
        private HashtableEntry[] _entries;
        private int _version;
        private int _offset;
        private HashtableEntry<K,V> _head;
        /**
         * The entry returned before the current one. remove() unlinks through it when it sits in
         * the same chain.
         */
        private HashtableEntry<K,V> _tail;
        /**
         * The entry last returned and still removable. It is null before the first next() and
         * after each remove().
         */
        private HashtableEntry<K,V> _remove;
        /**
         * Counts down from the size at creation; hasNext() relies on this count alone.
         */
        private int _remaining_elements;

        public HashtableIterator(final byte type) {
            _type = type;
            _version = Hashtable.this._version;
            _entries = Hashtable.this._entries;
            _offset = _entries.length;
            _remaining_elements = Hashtable.this._size;
        }

        public boolean hasNext() {
            if (_remaining_elements > 0)
                return true;
            return false;
        }

        public T next() {

            if (_remaining_elements == 0)
                throw new NoSuchElementException("Hashtable Iterator");

            // Any change to the table made other than through this iterator's own remove() makes
            // next() throw.
            if (Hashtable.this._version != _version) {
                throw new ConcurrentModificationException();
            }

            // The entry just returned becomes the predecessor before _head moves. After a remove()
            // it stays unchanged, because the removed entry has left the chain. In that case _head
            // already holds the successor, so only the count drops.
            if (_remove != null)
                _tail = _head;

            // after a remove() _head already points at the next entry
            if (_remove != null || _head == null || _offset == _entries.length)
                findEntry();
            else
                _remaining_elements--;

            // Remembered so that remove() acts at most once per next().
            _remove = _head;

            if (_type == KEY_ITERATOR) {
                return (T) _head._key;
            }
            else if (_type == VALUE_ITERATOR) {
                return (T) _head._value;
            }

            // ENTRY_ITERATOR yields the entry itself, so setValue() on it writes straight into the
            // table.
            return (T) _head;
        }

        public void remove() {
            if (_remove == null)
                throw new IllegalStateException();
            if (Hashtable.this._version != _version) {
                throw new ConcurrentModificationException();
            }

            // If _tail still links onward, the current entry follows it in the same chain.
            // Otherwise the current entry is the head of bucket _offset.
            if (_tail != null && _tail._next != null) {
                _tail._next = _head._next;
            }
            else {
                _entries[_offset] = _head._next;
            }

            // Leaves _head on the successor, which next() then returns without searching.
            _head = _head._next;
            _remove = null;
            Hashtable.this._size--;
            // Both counters move together, so this iterator stays valid while every other iterator
            // of the table now fails.
            _version++;
            Hashtable.this._version++;
        }

        private final void findEntry() {

            HashtableEntry[] entries = this._entries;

            if (this._remaining_elements == 0)
                return;

            if (this._head != null)
                this._head = this._head._next;

            while (this._head == null && --this._offset >= 0)
                this._head = entries[this._offset];

            this._remaining_elements--;
        }
    }

    // kinds of iterators, enumerations and views
    private static final byte KEY_ITERATOR = 0;
    private static final byte VALUE_ITERATOR = 1;
    private static final byte ENTRY_ITERATOR = 2;

    // the entries in the hashtable (can here be &lsquo;null&rsquo;).
    private transient HashtableEntry[] _entries;

    // caches the keyset, entryset and values when those are requested by the
    // ht.
    public transient Set _key_set;
    public transient Collection _val_col;
    public transient Set _entry_set;

    /**
     * The loading factor used to compute the threshold for enlarging the capacity.
     * @serial
     */
    private float loadFactor;

    /**
     * The loading at which we increase the capacity of the hashtable.
     * @serial
     */
    private int threshold;

    /**
     * Number of entries in this hashtable. This is an internal variable
     */
    private transient int _size;

    /**
     * The version number of the hashtable, changed each time the hashtable
     * is modified. This is an internal variable
     */
    private transient int _version;

    /**
     * This is an internal variable, true if we're using a custom load factor
     */
    private transient boolean _custom_load_factor;

    /**
     * Constructs an empty <code>Hashtable</code> with the specified initial
     * capacity and load factor.
     *
     * @param  initialCapacity the initial capacity of the hashtable.
     * @param  loadFactor      the fullness of the hashtable before increase,
     * a positive floating point number.
     * @exception IllegalArgumentException if the initial capacity is less
     *               than zero, or if the load factor is not positive.
     */
    public Hashtable(final int initialCapacity, final float loadFactor) {

        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " +
                                               initialCapacity);
        }

        if (loadFactor <= 0 || Float.isNaN(loadFactor)) {
            throw new IllegalArgumentException("Illegal Load: " + loadFactor);
        }

        this.loadFactor = loadFactor;
        // Tells rehash() to scale by loadFactor instead of the integer 3/4 rule.
        this._custom_load_factor = true;
        // Truncates toward zero. For example, load 0.5 with capacity 10 gives 5, and 0.75 with
        // capacity 11 gives 8. Capacity 0 gives threshold 0, so the first put() grows the table
        // before storing.
        this.threshold = (int) (loadFactor * initialCapacity);

        _entries = new HashtableEntry[initialCapacity];
    }

    /**
     * Constructs an empty <code>Hashtable</code> with the specified initial capacity.
     * @param initialCapacity the initial capacity of the hashtable.
     * @exception IllegalArgumentException if the initial capacity is less
     *                                     than zero.
     */
    public Hashtable(final int initialCapacity) {

        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: "+
                                               initialCapacity);
        }
        this.loadFactor = 0.75f;
        // Integer 3/4 keeps floats out; capacity 11 gives 33 / 4 = 8, the same as the default
        // constructor.
        this.threshold = 3 * initialCapacity / 4;

        _entries = new HashtableEntry[initialCapacity];
    }

    /**
     * Constructs an empty <code>Hashtable</code>. An empty hashtable is created with
     * an initial capacity of 11 and accepting a default load factor of 0.75.
     */
    public Hashtable() {
        this.loadFactor = 0.75f;
        // 3 * 11 / 4 in integer arithmetic.
        this.threshold = 8;

        _entries = new HashtableEntry[11];
    }

    /**
     * Constructs a new hashtable from a given mapping from the mapping<code>m</code>.
     * The Hashtable is created with a capacity of twice the size of the map
     * (at least 11) and the default load factor.
     * @param m    the <code>Map</code> whose values you wish to associated with a key.
     * @exception  NullPointerException if a key or value is &lsquo;null&rsquo;.
     */
    public Hashtable(final Map<? extends K,? extends V> m) {

        // Twice the source size, never below 11. For example, 20 mappings give capacity 40 and
        // threshold 30, while 3 mappings give 11 and 8. A null key or value in m makes putAll()
        // throw.
        int capacity = m.size() * 2;

        if (capacity < 11)
            capacity = 11;

        this.loadFactor = 0.75f;
        this.threshold = 3 * capacity / 4;

        _entries = new HashtableEntry[capacity];

        // make sure the hashtable contains the same entries.
        putAll(m);
    }

    /**
     * Returns the number of keys in this hashtable.
     *
     * @return  the number of keys in this hashtable.
     */
    public int size() {
        return _size;
    }

    /**
     * Returns true if this hashtable maps no keys to values.
     *
     * @return  <code>true</code> if this hashtable maps no keys to values,
     *          <code>false</code> otherwise.
     */
    public boolean isEmpty() {
        if (_size == 0)
            return true;

        return false;
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     *
     * @return  an enumeration of the keys in this hashtable.
     * @see Enumeration
     * @see #elements()
     * @see #keySet()
     * @see Map
     */
    public synchronized Enumeration<K> keys() {
        return new HashtableEnumerator<K>(this, KEY_ITERATOR);
    }

    /**
     * Returns an enumeration of the values in this hashtable.
     * @return the enumeration of the hashtables' associated values.
     * Use the <code>Enumeration</code> methods on the returned object to
     * fetch the elements sequentially.
     * @see java.util.Enumeration
     */
    public synchronized Enumeration<V> elements() {
        return new HashtableEnumerator<V>(this, VALUE_ITERATOR);
    }

    /**
     * Tests if some key maps into the specified value in this hashtable.
     * This operation is more expensive than the <code>containsKey()</code> method.
     *
     * @param value value whose presence in the hashtable is to be tested.
     * @return  <code>true</code> if and only if some key maps to the
     *          <code>value</code> argument in this hashtable as
     *          determined by the <code>equals()</code> method;
     *          <code>false</code> otherwise.
     * @exception  NullPointerException if the value is <code>null</code>.
     * @see #containsKey(Object)
     * @see #containsValue(Object)
     * @see #elements()
     */
    public synchronized boolean contains(final Object value) {

        // Null values are never stored, so a null query is rejected rather than searched for.
        if (value == null)
            throw new NullPointerException();

        // Visits every bucket, so the cost grows with capacity as well as with size.
        final int len = _entries.length;
        for (int i=0; i < len; i++) {
            for (HashtableEntry tab = _entries[i]; tab != null; tab = tab._next) {
                if (tab._value.equals(value)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true if this Hashtable contains the value
     * @param value the value to be tested if its contained in the hashtable
     * @return <code>true</code> if the value is contained.
     * @see #containsKey(Object)
     */
    public boolean containsValue(final Object value) {
        return this.contains(value);
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     * @param  key   possible key.
     * @return  <code>true</code> if and only if the specified object
     *          is a key in this hashtable, as determined by the
     *          <code>equals()</code> method; <code>false</code> otherwise.
     */
    public synchronized boolean containsKey(final Object key) {

        // hashCode() runs before the length check, so a null key throws NullPointerException even
        // on an empty table.
        final int hash = key.hashCode();

        // With capacity 0, the modulo below would divide by zero.
        if (_entries.length == 0)
            return false;

        // Masking the sign bit keeps the index non-negative. Hash -1 becomes 0x7fffffff, which
        // lands in bucket 1 of 11.
        final int index = (hash & 0x7fffffff) % _entries.length;

        for (HashtableEntry<K,V> e = _entries[index]; e != null; e = e._next) {
            if ((e._key_hash == hash) && e._key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value to which the key is mapped in this hashtable.
     * @param key key whose associated value is to be returned.
     * @return    the value to which the key is mapped in this hashtable;
     * <code>null</code> if the key is not mapped to any value in
     * this hashtable.
     * @see #put(Object, Object)
     */
    public synchronized V get(final Object key) {

        final int hash = key.hashCode();

        if (_entries.length == 0)
            return null;

        int index = (hash & 0x7fffffff) % _entries.length;

        for (HashtableEntry<K,V> entry = _entries[index]; entry != null; entry = entry._next) {
            if ( (entry._key_hash == hash) && (entry._key.equals(key)) ) {
                return entry._value;
            }
        }
        return null;
    }

    /**
     * Grows to 2n+1 buckets (11, 23, 47, ...) and relinks the existing entries. No entry is copied
     * and no hashCode() is called, since the cached _key_hash is used.
     */
    protected void rehash() {

        int oldCapacity = _entries.length;

        HashtableEntry[] oldTable = _entries;

        int newCapacity = oldCapacity * 2 + 1;

        // increase the version number of the hashtable, changing it's structure
        // will indeed have major repercussions to anyone extracting its iterators
        // or enumerators.
        _version++;

        // Same rule as the constructor that built the table; with the default rule, 23 buckets
        // give 17.
        if (_custom_load_factor)
            this.threshold = (int) (loadFactor * newCapacity);
        else
            this.threshold = 3 * newCapacity / 4;

        _entries = new HashtableEntry[newCapacity];

        for (int i = 0; i < oldCapacity ; i++) {

            // Walk through the linked list of records, moving each
            // one to the head of its new bucket.
            for (HashtableEntry<K,V> old = oldTable[i]; old != null;) {

                HashtableEntry<K,V> e = old;
                old = old._next;
                int index = (e._key_hash & 0x7fffffff) % newCapacity;
                // Pushing onto the head reverses entries that stay together in one bucket; lookups
                // do not depend on that order.
                e._next = _entries[index];
                _entries[index] = e;
            }
        }
    }

    /**
     * Maps the key with the value equal to the <code>value</code> parameter.
     * The value can be retrieved by calling the <code>get</code> method
     * with a key that is equal to the original key.
     *
     * @param key     the hashtable key.
     * @param value   the value.
     * @return        the previous value of the specified key in this hashtable,
     *                or <code>null</code> if it did not have one.
     * @exception  NullPointerException if the key or value is
     *               <code>null</code>.
     * @see     Object#equals(Object)
     * @see     #get(Object)
     */
    public synchronized V put(final K key, final V value) {

        // Make sure the value is not null
        if (value == null) {
            throw new NullPointerException();
        }

        // Makes sure the key is not already in the hashtable.
        int index;
        HashtableEntry prev;
        HashtableEntry<K,V> entry;
        // A null key throws NullPointerException here, after the value check.
        final int hash = key.hashCode();

        // A zero-length array has nothing to search. The constructors leave threshold 0 for
        // capacity 0, so the rehash below runs before the store.
        if (_entries.length <= 0) {
            index = 0;
            prev = null;
        }
        else {
            index = (hash & 0x7fffffff) % _entries.length;
            entry = _entries[index];
            if (entry != null) {
                prev = entry;
                while (entry != null) {
                    // An existing key keeps its entry and position and only the value changes.
                    // Neither _size nor _version moves, so open iterators stay valid.
                    if (entry._key_hash == hash && entry._key.equals(key)) {
                        V old = entry._value;
                        entry._value = value;
                        return old;
                    }
                    entry = entry._next;
                }
            }
            else {
                prev = null;
            }
        }

        // The check runs before the new entry is counted. With 11 buckets and threshold 8, the
        // ninth new key grows the table to 23 first.
        if (_size >= threshold) {
            // Rehash the table if the threshold is exceeded
            rehash();
            // Index and chain head must be recomputed for the new array. rehash() has already
            // bumped _version, so the else branch bumps it only when no rehash happens.
            index = (hash & 0x7fffffff) % _entries.length;
            prev = _entries[index];
        }
        else {
            _version++;
        }

        // Creates the new entry.
        entry = _entries[index] = new HashtableEntry<K,V>(key, value, prev, hash);

        _size++;
        return null;
    }

    /**
     * Removes the key (and its corresponding value) from this
     * hashtable. This method does nothing if the key is not in the hashtable.
     *
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this hashtable,
     *          or <code>null</code> if the key did not have a mapping.
     */
    public synchronized V remove(final Object key) {

        HashtableEntry prev = null;
        final int hash = key.hashCode();

        // An empty bucket array holds nothing, and the modulo below would divide by zero.
        if (_entries.length == 0)
            return null;

        final int index = (hash & 0x7fffffff) % _entries.length;

        for (HashtableEntry<K,V> tab = _entries[index]; tab != null; tab = tab._next) {
            if ((tab._key_hash == hash) && tab._key.equals(key)) {

                // this also makes sure that we must recompute the iterator.
                _version++;

                // we lost one hashcode
                _size--;

                // we must destroy this hashcode
                if (prev != null)
                    prev._next = tab._next;
                else
                    _entries[index] = tab._next;

                return tab._value;
            }

            prev = tab;
        }
        return null;
    }

    /**
     * Maps all pairs contained within Map t to this hashtable. If a given key
     * already exists in this hashtable then its value is replaced by the
     * value of the new hashtable.
     * @param t   the <code>Map</code> to copy keys and values from.
     * @exception NullPointerException if the key or value in the submitted Map
     *            is <code>null</code>
     * @see #put(Object, Object)
     */
    public synchronized void putAll(final Map<? extends K,? extends V> t) {

        Iterator<? extends Map.Entry<? extends K,? extends V>> itr = t.entrySet().iterator();

        // Iterate through each Entry object in the submitted Map, and add each
        // pair to this Map
        while (itr.hasNext()) {
            Map.Entry<? extends K,? extends V> e = itr.next();
            // Each pair goes through put(), so a null key or value throws partway through, and
            // pairs already put stay in the table.
            put(e.getKey(), e.getValue());
        }
    }

    /**
     * Clears the hashtable so that it contains no keys.
     */
    public synchronized void clear() {

        // this modifies the hashtable.
        _version++;

        // Capacity is kept; only the bucket heads are dropped.
        int len = _entries.length;

        for (int i=0; i < len; i++)
            _entries[i] = null;

        _size = 0;
    }

    /**
     * Creates a shallow copy of this hashtable. All the structure of the
     * hashtable itself is copied, but the keys and values are not cloned.
     * This is a relatively expensive operation.
     *
     * @return  a clone of the hashtable.
     */
    public synchronized Object clone() {

        final int len = _entries.length;
        Hashtable t = null;

        try {
            t = (Hashtable) super.clone();
        } catch (CloneNotSupportedException e) {
            // should never happen
            throw new InternalError();
        }

        // The shallow copy would share the bucket array, so it gets its own array with cloned
        // chains; keys and values stay shared.
        t._entries = new HashtableEntry[len];

        for (int i=0; i < len; i++)
            if (_entries[i] != null)
                t._entries[i] = (HashtableEntry) _entries[i].clone();

        // we must clean some of the cache variables.
        t._entry_set = null;
        // The cached views hold a reference to the original table, so the copy must build its own
        // on demand.
        t._key_set = null;
        t._val_col = null;

        return t;
    }

    /**
     * Returns a string representation of this <code>Hashtable</code> object
     * in the form of a set of entries, enclosed in braces and separated
     * by the ASCII characters "<code>,&nbsp;</code>" (comma and space). Each
     * entry is rendered as the key, an equal sign <code>=</code>, and the
     * associated element, where the <code>toString</code> method is used
     * to convert the key and element to strings.
     *
     * @return  a string representation of this hashtable.
     */
    public synchronized String toString() {

        // The entry iterator makes each element print as key=value, for example {b=2, a=1}. Order
        // follows the buckets from the highest index down.
        HashtableIterator itr = new HashtableIterator(ENTRY_ITERATOR);
        StringBuffer result = new StringBuffer();

        result.append("{");

        if (itr.hasNext()) {
            Object obj = itr.next();
            result.append(obj);

            while (itr.hasNext()) {
                result.append(", ");
                obj = itr.next();
                result.append(obj);
            }
        }

        result.append("}");

        return result.toString();
    }

    /**
     * Returns a set view of the keys contained in this map.  The set is
     * is backed by the hashtable, so changes to the hashtable are reflected
     * in the set.  The set does not support adding elements, but does allowing
     * removing the mappings in the hashtable with <code>remove</code>,
     * <code>clear</code>, <code>removeAll</code>, or <code>retainAll</code>.
     * In addition, all <code>Iterator</code>s used by this set are fail-fast.
     * <p>
     * The set is created the first time this method is called, and returned in
     * response to all subsequent calls.  No synchronization is performed,
     * so there could be a slight fault in the case of two concurrent calls
     * to this method.
     * @return A set view of the keys in this map.
     */
    public Set<K> keySet() {

        if (_key_set == null) {
            // Collections.synchronizedSet locks on the wrapper, not on this table, and its
            // iterator is not locked at all.
            _key_set = Collections.synchronizedSet(new HashtableSet<K>(this, KEY_ITERATOR));
        }
        return _key_set;
    }

    /**
     * Returns a set view of the mappings contained in this map.  The set is
     * is backed by the hashtable, so changes to the hashtable are reflected
     * in the set.  This means that remove operations on the set or on the
     * iterator will remove the mapping from the hashtable. However, add
     * operations on the <code>Set</code> or on the <code>Map.Entry</code>
     * elements will throw an exception since adding an element is not supported.
     * In addition, all <code>Iterator</code>s used by this set are fail-fast.
     * <p>
     * The set is created the first time this method is called, and returned in
     * response to all subsequent calls.  No synchronization is performed,
     * so there could be a slight fault in the case of two concurrent calls
     * to this method.
     * @return A set view of the mappings in this map.
     * @see Map.Entry
     */
    public Set<Map.Entry<K,V>> entrySet() {

        if (_entry_set == null) {
            _entry_set = Collections.synchronizedSet(new HashtableSet<Map.Entry<K,V>>(this, ENTRY_ITERATOR));
        }
        return _entry_set;
    }

    /**
     * Returns a Collection view on the values of the Hashtable.
     * @return the Collection of values.
     */
    public Collection<V> values() {

        if (_val_col == null) {
            // The backing class is a set, yet values may repeat. Removal handles repeats as
            // HashValues and HashtableSet.remove() do.
            _val_col = (Collection) Collections.synchronizedSet(new HashValues<V>(this, VALUE_ITERATOR));
        }
        return _val_col;
    }

    /**
     * Returns true if the Hashtable is identical to another.
     * This performs order-independent comparison.
     * @param o    the object to compare this with.
     * @see Object#equals(Object)
     * @return <code>true</code> if the Hashtable is equal.
     */
    public synchronized boolean equals(final Object o) {

        // we must check for equality.
        if (o == this)
            return true;

        // we must determine whether o is a map
        if (!(o instanceof Map))
            return false;

        final Map t = (Map) o;

        // if their sizes aren't equal, they can't be equal.
        if (t.size() != this.size())
            return false;

        // Compare each key/value pair in this hashtable, to the corresponding
        // pair in the submitted Map. If any are not equal, return false. If all
        // keys/values match up, return true.
        HashtableIterator hi = new HashtableIterator(ENTRY_ITERATOR);

        while (hi.hasNext()) {
            HashtableEntry hte = (HashtableEntry) hi.next();
            // This table holds no null values, so null from t.get() means t lacks the key. With
            // equal sizes, finding every pair of this table in t makes the maps equal.
            Object new_val = t.get(hte._key);
            if (new_val == null || !new_val.equals(hte._value))
                return false;
        }
        return true;
    }

    /** Necessary if you override the <code>equals()</code> method. */
    public synchronized int hashCode() {
        // Sum of entry hash codes, so bucket order does not matter. For example, entries hashing
        // to 5 and 9 give 14; overflow wraps.
        int h = 0;
        HashtableIterator hi = new HashtableIterator(ENTRY_ITERATOR);
        while (hi.hasNext()) {
            h += hi.next().hashCode();
        }
        return h;
    }

    // returns an iterator of the given kind over this hashtable
    <T> Iterator<T> getLocalIterator(final byte type) {
        // Not synchronized; the iterator is fail-fast through _version instead.
        return new HashtableIterator<T>(type);
    }

    /**
     * Keys are unique, so only the entry with an equal key is tested. A null value never matches,
     * since a stored value's equals(null) is false.
     */
    private synchronized boolean _containsEntry(final Object key, final Object value) {

        final int hash = key.hashCode();

        if (_entries.length == 0)
            return false;

        int index = (hash & 0x7fffffff) % _entries.length;

        for (HashtableEntry entry = _entries[index]; entry != null; entry = entry._next)
            if (entry._key_hash == hash && entry._key.equals(key) && entry._value.equals(value))
                return true;

        return false;
    }

    /**
     * Removes the entry for key. With only_on_match set, the stored value must also be equal; a
     * key match with a different value ends the search with false, since no second entry can hold
     * that key.
     */
    private synchronized boolean _removeEntry(final Object key, final Object value, final boolean only_on_match) {

        HashtableEntry prev = null;
        final int hash = key.hashCode();

        if (_entries.length == 0)
            return false;

        final int index = (hash & 0x7fffffff) % _entries.length;

        for (HashtableEntry<K,V> tab = _entries[index]; tab != null; tab = tab._next) {

            if ( tab._key_hash == hash && tab._key.equals(key)) {

                if (only_on_match && !tab._value.equals(value)) {
                    // we must stop immediately
                    return false;
                }

                // this also makes sure that we must recompute the iterator.
                _version++;

                // we lost one hashcode
                _size--;

                // we must destroy this hashcode
                if (prev != null)
                    prev._next = tab._next;
                else
                    _entries[index] = tab._next;

                tab = null;
                prev = null;

                return true;
            }

            prev = tab;
        }
        return false;
    }

    /**
     * When a Hashtable is serialized, the default fields are written, followed by
     * the capacity (an int), the number of entries (an int), and then each key
     * and value Object, such that each (key, value) pair is adjacent. The order is
     * arbitrary, and not necessarily that of the original Hashtable.
     * Note that <code>null</code> is not a valid key or value to be placed in the Hashtable.
     *
     * @see java.io.Serializable
     */
    private synchronized void writeObject(ObjectOutputStream s)
        throws IOException
    {
        // Write the non-static and non-transient fields (loadFactor and threshold)
        s.defaultWriteObject();

        // Write capacity
        final int len = this._entries.length;
        s.writeInt(len);

        // Write the number of entries
        final int realSize = _size;
        // The count must equal the pairs written below, because readObject() reads exactly that
        // many.
        s.writeInt(realSize);

        // Pairs come out in bucket order. Readers cannot rely on it, because readObject()
        // re-inserts every key.
        for (int index = 0; index < len; index++) {
            for (HashtableEntry entry = this._entries[index]; entry != null;
                 entry = entry._next) {
                s.writeObject(entry._key);
                s.writeObject(entry._value);
            }
        }
    }

    /**
     * This method supports deserialization.
     * @see java.io.Serializable
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        // Read the non-static and non-transient fields
        s.defaultReadObject();

        if (this.threshold < 0)
            throw new IOException();

        // Rejects field values no constructor produces; capacity and count get the same check
        // below.
        if (this.loadFactor <= 0.0)
            throw new IOException();

        // Determine the capacity
        int capacity = s.readInt();
        if (capacity < 0)
            throw new IOException();

        // Determine how many mappings are in this Hashtable
        int realSize = s.readInt();
        if (realSize < 0)
            throw new IOException();

        // Create the HashtableEntry array
        this._entries = new HashtableEntry[capacity];

        // Init. _entries w/ serialized entries.
        for (int i = 0; i < realSize; i++) {
            K key = (K) s.readObject();
            V value = (V) s.readObject();
            // Each pair is re-inserted through put(), so buckets follow this run's hash codes.
            // _size and _version are transient and start at 0, so they are rebuilt here. A null
            // key or value in the stream throws.
            put(key, value);
        }
        // Later growth scales by the serialized loadFactor instead of the 3/4 rule.
        this._custom_load_factor = true;
    }
}
