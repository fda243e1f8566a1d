/*
 * Implements a hash table map with separate chaining: an array of buckets, each holding a singly
 * linked list of HashMapEntry nodes that cache their key's hash. put, get, remove and the helper
 * lookups pick a bucket from the key hash with the sign bit cleared, modulo the array length,
 * while a null key uses hash zero and bucket zero. The key, value and entry views are HashMapSet
 * instances that read and change the map's buckets and size directly, and they iterate with
 * HashMapIterator, which walks buckets from the last index down to zero. Structural changes
 * increment _version, and iterators compare it against their snapshot to detect changes made
 * outside them. When a put finds _size at threshold, the array doubles before the new entry is
 * linked in.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * HashMap provides an implementation of the Map interface.
 */
public class HashMap<K, V> extends AbstractMap<K, V> implements Map<K, V>, Cloneable, Serializable {

	/**
	 * A chain node holding a key, its value, the next node in the same bucket and the key's hash
	 * as computed at insertion; lookups compare that hash before calling equals, and _rehash
	 * reuses it instead of calling hashCode again.
	 */
	static class HashMapEntry<J, U> implements Entry<J, U>, Cloneable {
		J _key;

		U _value;

		HashMapEntry<J, U> _next;

		/**
		 * Zero for a null key, otherwise the raw hashCode; the sign bit is cleared only when an
		 * index is computed.
		 */
		int _key_hash;

		public HashMapEntry(J key, U value, HashMapEntry<J, U> next, int hash) {
			super();
			this._key = key;
			this._value = value;
			this._next = next;
			_key_hash = hash;
		}

		public J getKey() {
			return _key;
		}

		public U getValue() {
			return _value;
		}

		/**
		 * No-op in this class; put calls it after replacing the value of an existing non-null key.
		 */
		void access(HashMap<J, U> map) {
			return;
		}

		HashMapEntry<J, U> getNext() {
			return _next;
		}

		public U setValue(U value) {
			U oldValue = _value;
			_value = value;
			return oldValue;
		}

		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof Entry)) {
				return false;
			}

			Entry e = (Entry) obj;
			Object key = e.getKey();
			Object value = e.getValue();

			// Checks the other key's hash against the cached hash first, then null-aware equality
			// of key and value; a null key counts as hash zero, matching how put stores it.
			if (((key == null ? 0 : key.hashCode()) == _key_hash)
					&& (key == null ? _key == null : key.equals(_key)) && (value == null ? _value == null : value
					.equals(_value))) {

				return true;
			}

			return false;
		}

		public int hashCode() {
			// Key hash XOR value hash, with a null value counting as zero, so an entry for key k
			// and value null hashes to k's hash.
			return _key_hash ^ (_value == null ? 0 : _value.hashCode());
		}

		public Object clone() {
			Object o;

			try {
				o = super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError("Clone failed");
			}

			// Clones the rest of the chain recursively, so the copy shares no nodes with the
			// original; keys and values are shared references because Object.clone copies fields
			// shallowly, and recursion depth equals the remaining chain length.
			if (_next != null) {
				((HashMapEntry) o)._next = (HashMapEntry) ((HashMapEntry) _next).clone();
			}

			return o;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(_key);
			sb.append("=");
			sb.append(_value);
			return sb.toString();
		}

	}

	/**
	 * 
	 * Special Set supporting removing items directly from the Map
	 * 
	 */
	private class HashMapSet<T> extends AbstractSet<T> {

		/**
		 * The backing map; queries and removals go straight to its buckets, so the view always
		 * reflects the map's current contents.
		 */
		private HashMap<K, V> hm;

		/**
		 * Set to KEY_ITERATOR, VALUE_ITERATOR or ENTRY_ITERATOR; it picks what the iterator
		 * returns and how contains and remove match.
		 */
		private byte type;

		public HashMapSet(HashMap<K, V> hashMap, byte i) {
			hm = hashMap;
			type = i;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Set#iterator()
		 */
		public Iterator<T> iterator() {
			return hm.<T> getLocalIterator(type);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Set#size()
		 */
		public int size() {
			// Reads the map's live count, so the view's size follows every change to the map.
			return hm._size;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Set#contains(java.lang.Object)
		 */
		public boolean contains(Object o) {
			// Entry views need both key and value to match, key views test by key, and any other
			// type is treated as the value view.
			if (type == ENTRY_ITERATOR) {
				if (o instanceof Entry) {
					Entry e = (Entry) o;
					K key = (K) e.getKey();
					V value = (V) e.getValue();
					return hm._containsEntry(key, value);
				} else {
					return false;
				}
			} else if (type == KEY_ITERATOR) {
				return hm.containsKey(o);
			} else {
				return hm.containsValue(o);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Set#remove(java.lang.Object)
		 */
		public boolean remove(Object o) {
			if (type == ENTRY_ITERATOR) {
				if (o instanceof Entry) {
					Entry e = (Entry) o;
					K key = (K) e.getKey();
					V value = (V) e.getValue();
					// Passes check_value, so an entry with the right key but a different value
					// stays in the map.
					return hm._removeEntry(key, value, true, true);
				}
				return false;
			} else if (type == KEY_ITERATOR) {
				return hm._removeEntry(o, null, false, true);
			} else {

				// Value view: scans buckets in index order and removes only the first entry whose
				// value is equal, tracking the previous node in entry so the match can be unlinked
				// from its chain.
				V value = null;

				int l = hm._entries.length;
				HashMapEntry<K, V> entry, current;

				for (int i = 0; i < l; i++) {
					entry = null;
					current = hm._entries[i];

					for (; current != null; current = current._next) {

						if (current._value == null ? o == null : current._value.equals(o)) {

							hm._version++;
							hm._size -= 1;

							if (entry != null) {
								entry._next = current._next;
							} else {
								hm._entries[i] = current._next;
							}

							// Hook called once the node is unlinked; a no-op in this class.
							hm.removeEntry(current);

							value = null;
							return true;
						}

						entry = current;
					}
				}

				return false;
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.util.Set#clear()
		 */
		public void clear() {
			hm.clear();
		}

	}

	private final class HashValues<T> extends HashMapSet<T> {
		public HashValues(HashMap<K, V> hm, byte type) {
			super(hm, type);
		}

		public final boolean removeAll(Collection<?> coll) {
			boolean changed = false;

			// Removes through the iterator, which unlinks the entry and updates the map's size and
			// version itself; every element coll contains is removed, so two keys mapped to the
			// same value both go.
			Iterator iter = iterator();
			while (iter.hasNext()) {
				if (coll.contains(iter.next())) {
					iter.remove();
					changed = true;
				}
			}

			return changed;
		}
	}

	/**
	 * 
	 * Special iterator for the HashMap to handle modifications to the map gracefully
	 * 
	 */
	private class HashMapIterator<T> implements Iterator<T> {

		/**
		 * Entry returned by the last next(), or, after remove(), that entry's successor in the
		 * same chain.
		 */
		private HashMapEntry<K, V> _head;

		/**
		 * Set from _head at the start of next() when the previous element was not removed;
		 * remove() unlinks through it.
		 */
		private HashMapEntry<K, V> _tail;

		/**
		 * Index of the bucket being walked; starts one past the end and counts down, so buckets
		 * are visited from the highest index to zero.
		 */
		private int _offset;

		/**
		 * Bucket array captured at construction; a rehash replaces the map's array but also bumps
		 * _version, so next() throws instead of reading this stale copy.
		 */
		private HashMapEntry _entries[];

		private HashMapEntry<K, V> _remove;

		/**
		 * Snapshot of the map's modification counter; next() and remove() throw
		 * ConcurrentModificationException when the two differ.
		 */
		private int _version;

		/**
		 * Elements still to return, starting at the map's size; hasNext depends only on this
		 * count.
		 */
		private int _remaining_elements;

		private byte _type;

		public HashMapIterator(byte type) {
			_type = type;
			_version = HashMap.this._version;
			_entries = HashMap.this._entries;
			_offset = _entries.length;
			_remaining_elements = _size;
		}

		public boolean hasNext() {

			if (_remaining_elements > 0) {
				return true;
			}

			return false;
		}

		public T next() {
			if (HashMap.this._version != _version) {
				throw new ConcurrentModificationException();
			}

			if (_remaining_elements == 0) {
				throw new NoSuchElementException();
			}

			// _remove is non-null only when the last returned entry was not removed, so _head is
			// still that entry and becomes the tail before advancing.
			if (_remove != null) {
				_tail = _head;
			}

			/**
			 * _head will always have the next valid entry UNLESS the entry has been removed by an iterator
			 * 
			 * remove can take the offset as offset is the array element value that gets exchanged with the next array
			 * element (which contains _head)
			 */
			if (_remove != null || _head == null || _offset == _entries.length) {
				findEntry();
			} else {
				// Only reached right after remove(), which already moved _head to the removed
				// entry's successor, so that entry is returned without advancing.
				_remaining_elements--;
			}

			// Remembers the returned entry for a following remove(); a second remove() without
			// next() sees null and throws.
			_remove = _head;

			if (_type == KEY_ITERATOR) {
				return (T) _head._key;
			} else if (_type == VALUE_ITERATOR) {
				return (T) _head._value;
			} else {
				return (T) _head;
			}
		}

		public void remove() {
			if (_remove == null) {
				throw new IllegalStateException();
			}

			if (HashMap.this._version != _version) {
				throw new ConcurrentModificationException();
			}

			// Unlinks through the tracked predecessor when it still has a successor, otherwise
			// replaces the head of the bucket at _offset with the removed entry's successor.
			if (_tail != null && _tail._next != null) {
				_tail._next = _head._next;
			} else {
				_entries[_offset] = _head._next;
			}

			_head = _head._next;

			_remove = null;

			// Shrinks the map's count directly; _remaining_elements is left alone because it was
			// already decremented when this entry was returned.
			_size -= 1;

			/**
			 * increment the iterator version to prevent nested iterators leaving this one out of date
			 */
			_version++;

			HashMap.this._version++;
		}

		private final void findEntry() {
			HashMapEntry[] entries = this._entries;

			// Once every counted element has been returned, stops without touching _head or
			// _offset.
			if (_remaining_elements == 0) {
				return;
			}

			if (_head != null) {
				_head = _head._next;
			}

			// Steps down through empty buckets; if _offset passes zero, the loop exits with _head
			// still null.
			while (_head == null) {
				if (--_offset < 0) {
					break;
				}
				_head = entries[_offset];
			}

			_remaining_elements--;
		}

	}

	// Instance variables

	transient HashMapEntry[] _entries;

	/**
	 * Number of mappings; views and iterators read and update it directly.
	 */
	transient int _size;

	/**
	 * Modification counter bumped on structural changes; iterators compare it against their
	 * snapshot.
	 */
	transient int _version;

	private float loadFactor;

	/**
	 * A put that finds _size at or above this value doubles the array first; the default is 12 for
	 * 16 slots.
	 */
	private int threshold;

	/**
	 * Views are created on first request and cached; being transient, they are rebuilt after
	 * deserialization.
	 */
	private transient Set<K> _key_set;

	private transient Collection<V> _val_col;

	private transient Set<Map.Entry<K, V>> _entry_set;

	/**
	 * True only when a load factor was passed explicitly; _rehash then scales that factor by the
	 * new length instead of taking three quarters.
	 */
	private transient boolean _custom_load_factor;

	// Constructors

	public HashMap() {
		loadFactor = 0.75F;
		threshold = 12; // (int)(0.75*16)
		_entries = new HashMapEntry[16];
	}

	public HashMap(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " + capacity);
		}

		int tableLength = 1;

		// Rounds capacity up to a power of two: 10 gives 16 slots and threshold 12, while 0 leaves
		// one slot with threshold 0, so the first put doubles it to 2 with threshold 1.
		while (tableLength < capacity) {
			tableLength <<= 1;
		}

		loadFactor = 0.75F;

		threshold = tableLength * 3 / 4;

		_entries = new HashMapEntry[tableLength];
	}

	public HashMap(int capacity, float initialLoadFactor) {
		if (capacity < 0) {
			throw new IllegalArgumentException("Illegal initial capacity: " + capacity);
		}

		if (initialLoadFactor <= 0.0F || Float.isNaN(initialLoadFactor)) {
			throw new IllegalArgumentException("Illegal load factor: " + initialLoadFactor);
		}

		int tableLength = 1;

		while (tableLength < capacity) {
			tableLength <<= 1;
		}

		loadFactor = initialLoadFactor;

		_custom_load_factor = true;

		// For example capacity 10 and load factor 0.5 give 16 slots and threshold 8.
		threshold = (int) (initialLoadFactor * tableLength);

		_entries = new HashMapEntry[tableLength];
	}

	public HashMap(Map<? extends K, ? extends V> source) {

		// find a sensible capacity from the size of the
		// source and the incumbent load factor...

		int size = ((source.size() + 1) * 4) / 3;
		int tableLength = 16;
		// Never fewer than 16 slots; 20 source mappings give (21*4)/3 = 28, rounded up to 32 slots
		// with threshold 24.
		while (tableLength < size) {
			tableLength <<= 1;
		}

		loadFactor = 0.75F;

		threshold = tableLength * 3 / 4;

		_entries = new HashMapEntry[tableLength];

		putAll(source);
	}

	// Public instance members

	public Object clone() {
		int length = _entries.length;
		HashMap map;

		try {
			map = (HashMap) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}

		// Gives the copy its own array with cloned chains, so later puts and removes on either map
		// leave the other untouched.
		map._entries = new HashMapEntry[length];

		for (int i = 0; i < length; i++) {

			if (_entries[i] != null) {
				map._entries[i] = (HashMapEntry) _entries[i].clone();
			}
		}

		// Hook called with the copy and its new array; a no-op in this class.
		findHeadEntry(map, map._entries);

		// The copied view fields still point at sets bound to this map, so they are cleared and
		// the copy builds its own on demand.
		map._entry_set = null;
		map._key_set = null;
		map._val_col = null;

		return map;
	}

	public boolean containsKey(Object key) {

		if (findEntry(key) != null) {
			return true;
		}

		return false;
	}

	public boolean containsValue(Object value) {
		int l = _entries.length;

		HashMapEntry entry;

		// Searches every bucket because values are not indexed; null is handled separately so
		// equals is only called on a non-null value.
		if (value == null) {

			for (int i = 0; i < l; i++) {

				entry = _entries[i];

				for (; entry != null; entry = entry._next) {

					if (entry._value == null) {
						return true;
					}
				}
			}
		} else {

			for (int i = 0; i < l; i++) {

				entry = _entries[i];

				for (; entry != null; entry = entry._next) {

					if (value.equals(entry._value)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	public Set<Map.Entry<K, V>> entrySet() {

		if (_entry_set == null) {

			// Created once and reused; it reads the map live rather than copying entries.
			_entry_set = new HashMapSet<Map.Entry<K, V>>(this, ENTRY_ITERATOR);
		}

		return _entry_set;
	}

	public V get(Object key) {

		HashMapEntry<K, V> entry = findEntry(key);

		return entry == null ? null : entry._value;
	}

	public boolean isEmpty() {

		if (_size == 0) {
			return true;
		} else {
			return false;
		}
	}

	public Set<K> keySet() {

		if (_key_set == null) {

			_key_set = new HashMapSet<K>(this, KEY_ITERATOR);
		}

		return _key_set;
	}

	public V put(K key, V value) {

		int hash;
		int index;
		HashMapEntry<K, V> entry;
		HashMapEntry<K, V> e;
		V oldValue;

		if (_entries.length <= 0) {
			hash = key == null ? 0 : key.hashCode();
			index = 0;
			entry = null;
		} else {
			// A null key is stored with hash zero in bucket zero; if one is already there its
			// value is replaced and size and version stay unchanged.
			if (key == null) {

				hash = 0; // disregard the real null object hash...
				index = 0; // always put in slot zero
				entry = _entries[index]; // get list of nulls

				if (entry != null) {

					for (e = entry; e != null; e = e._next) {

						if (e._key == null) {
							oldValue = e._value;
							e._value = value;
							return oldValue;
						}
					}
				}

			} else {
				hash = key.hashCode();
				// Clearing the sign bit keeps the index non-negative: a hash of -1 becomes
				// 0x7fffffff, which lands in bucket 15 of 16.
				index = (hash & 0x7fffffff) % _entries.length;
				entry = _entries[index];

				if (entry != null) {

					for (e = entry; e != null; e = e._next) {
						// The cached hash is compared first, so equals runs only on entries whose
						// hash matches.
						if (e._key_hash == hash && key.equals(e._key)) {
							oldValue = e._value;
							e._value = value;

							e.access(this);

							return oldValue;
						}
					}
				}
			}
		}

		// Below threshold only the version is bumped; otherwise _rehash bumps it and the index and
		// bucket head are recomputed for the doubled array. With 16 slots and threshold 12, the
		// put that finds 12 entries grows the array to 32 with threshold 24 before adding the
		// 13th.
		if (_size < threshold) {
			_version++;
		} else {
			_rehash();
			index = (hash & 0x7fffffff) % _entries.length;
			entry = _entries[index];
		}

		_size += 1;

		// The new entry becomes the bucket head, with the old head, possibly null, as its
		// successor; put returns null for a new key.
		addEntry(_entries, index, key, value, entry, hash);
		return null;
	}

	public void putAll(Map<? extends K, ? extends V> source) {
		// Each mapping goes through put, so growth and replacement of existing keys follow the
		// usual rules; the cast is unchecked.
		Iterator iter = source.entrySet().iterator();
		while (iter.hasNext()) {
			Entry<K, V> entry = (Entry<K, V>) iter.next();
			put(entry.getKey(), entry.getValue());
		}
	}

	public V remove(Object key) {
		if (_entries.length == 0) {
			return null;
		}

		V value = null;
		HashMapEntry<K, V> entry, current;

		// The previous node is tracked in entry so the match can be unlinked; a null return means
		// either no mapping or a mapping to null.
		if (key == null) {

			entry = null;
			current = _entries[0];

			for (; current != null; current = current._next) {

				if (current._key == null) {

					_version++;
					_size -= 1;

					if (entry != null) {
						entry._next = current._next;
					} else {
						_entries[0] = current._next;
					}

					removeEntry(current);

					value = current._value;
					current = null;
					return value;
				}

				entry = current;
			}

		} else {

			int hash = key.hashCode();
			int index = (hash & 0x7fffffff) % _entries.length;
			entry = null;
			current = _entries[index];

			for (; current != null; current = current._next) {

				if (current._key_hash == hash && key.equals(current._key)) {

					_version++;
					_size -= 1;

					if (entry != null) {
						entry._next = current._next;
					} else {
						_entries[index] = current._next;
					}

					removeEntry(current);

					value = current._value;
					current = null;
					return value;
				}

				entry = current;
			}
		}

		return null;
	}

	public int size() {
		return _size;
	}

	public Collection<V> values() {

		if (_val_col == null) {

			_val_col = new HashValues<V>(this, VALUE_ITERATOR);
		}

		return _val_col;
	}

	public void clear() {
		// Bumping the version makes open iterators fail on their next call; the array keeps its
		// current length.
		_version++;

		int length = _entries.length;

		for (int i = 0; i < length; i++) {
			_entries[i] = null;
		}

		_size = 0;
	}

	// For subclasses

	void addEntry(HashMapEntry[] base, int index, K key, V value, HashMapEntry<K, V> next, int hash) {
		// Links a new node at the head of the bucket; put calls this after its size check, so base
		// is the current array.
		base[index] = new HashMapEntry(key, value, next, hash);
	}

	HashMapEntry<K, V> findEntry(Object key) {
		if (_entries.length == 0) {
			return null;
		}

		HashMapEntry<K, V> entry;

		// Same bucket choice as put: bucket zero is scanned for a null key, otherwise the hash
		// with the sign bit cleared modulo length, and a match needs both the cached hash and
		// equals.
		if (key == null) {
			entry = _entries[0];
			for (; entry != null; entry = entry._next) {
				if (entry._key == null) {
					return entry;
				}
			}
		} else {
			int hash = key.hashCode();

			entry = _entries[(hash & 0x7fffffff) % _entries.length];
			for (; entry != null; entry = entry._next) {
				if (entry._key_hash == hash && key.equals(entry._key)) {
					return entry;
				}
			}
		}

		return null;
	}

	/**
	 * Hook called whenever a node has been unlinked from its chain; does nothing in this class.
	 */
	void removeEntry(HashMapEntry<K, V> entry) {
		return;
	}

	<T> Iterator<T> getLocalIterator(byte type) {
		// Each call returns a fresh iterator that snapshots the current array, size and version.
		return new HashMapIterator(type);
	}

	/**
	 * Hook that clone calls on the copy; does nothing in this class.
	 */
	void findHeadEntry(HashMap<K, V> map, HashMapEntry[] base) {
		return;
	}

	/**
	 * ****
	 * 
	 * Internal modification friend methods - removing specific entries is done from the accompanying collections so
	 * they can be modified gracefully
	 * 
	 * ****
	 */

	int capacity() {
		// Current bucket count, which HashSet writes when it serializes.
		return _entries.length;
	}

	float loadFactor() {
		return loadFactor;
	}

	/**
	 * 
	 * Remove an entry from the map directly (but employ the hash mechanism as appropriate)
	 * 
	 * This is for use by the key and entry sets, when an entry has been targetted for deletion directly...
	 * 
	 * If check_value is true, the entry is only removed when its value matches old. If alter_structure is false, the
	 * map version is left unchanged.
	 */
	boolean _removeEntry(Object key, Object old, boolean check_value, boolean alter_structure) {
		if (_entries.length == 0) {
			return false;
		}

		HashMapEntry<K, V> entry, current;

		if (key == null) {

			entry = null;
			current = _entries[0];

			for (; current != null; current = current._next) {

				if (current._key == null) {

					/**
					 * Do not need to check the key because there can only be one null key in the map (will need to
					 * check the value if this must be a full match...)
					 */
					if (check_value
							&& (old == null ? current._value != null : !old.equals(current._value))) {

						return false;
					}

					if (alter_structure) {
						_version++;
					}
					// The count drops even when alter_structure is false.
					_size -= 1;

					if (entry != null) {
						entry._next = current._next;
					} else {
						_entries[0] = current._next;
					}

					removeEntry(current);

					current = null;
					return true;
				}

				entry = current;
			}

			return false;

		} else {

			int hash = key.hashCode();
			int index = (hash & 0x7fffffff) % _entries.length;

			entry = null;
			current = _entries[index];

			for (; current != null; current = current._next) {

				// current._key != null is needed because a null-key entry has hash zero and can
				// share bucket zero with a key whose hash is also zero, such as Integer 0; without
				// it equals would be called on null.
				if (current._key_hash == hash && current._key != null && current._key.equals(key)) {

					if (check_value
							&& (old == null ? current._value != null : !old.equals(current._value))) {

						return false;
					}

					if (alter_structure) {
						_version++;
					}
					_size -= 1;

					if (entry != null) {
						entry._next = current._next;
					} else {
						_entries[index] = current._next;
					}

					removeEntry(current);

					current = null;
					return true;
				}

				entry = current;
			}
		}

		return false;
	}

	/**
	 * Find an entry based on key and value
	 */
	private boolean _containsEntry(Object key, Object value) {
		if (_entries.length == 0) {
			return false;
		}

		HashMapEntry<K, V> entry;

		if (key == null) {
			entry = _entries[0];
			for (; entry != null; entry = entry._next) {
				// Needs the key and a null-aware value match; the entry view's contains relies on
				// it.
				if (entry._key == null
						&& (value == null ? entry._value == null : value.equals(entry._value))) {
					return true;
				}
			}
		} else {
			int hash = key.hashCode();

			entry = _entries[(hash & 0x7fffffff) % _entries.length];
			for (; entry != null; entry = entry._next) {
				if (entry._key_hash == hash
						&& key.equals(entry._key)
						&& (value == null ? entry._value == null : value.equals(entry._value))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Grow the entries array. Copy entries from old array to new larger one.
	 */
	private void _rehash() {
		int length = _entries.length;

		// Always doubles; the threshold becomes the custom load factor times the new length, or
		// three quarters of it, so 32 slots give 24.
		int new_length = length * 2;

		_version++;

		if (_custom_load_factor) {
			threshold = (int) (loadFactor * new_length);
		} else {
			threshold = new_length * 3 / 4;
		}

		HashMapEntry[] old_entries = _entries;

		_entries = new HashMapEntry[new_length];

		HashMapEntry<K, V> entry;
		HashMapEntry<K, V> next;
		int index;

		for (int i = 0; i < length; i++) {

			entry = old_entries[i];
			for (; entry != null; entry = next) {

				// next is saved first because relinking overwrites entry._next.
				next = entry._next;

				// Nodes are moved, not copied, and pushed onto the head of their new bucket, so
				// nodes that stay together end up in reverse order; the cached hash picks the new
				// index without calling hashCode.
				if (entry._key == null) {
					entry._next = _entries[0];
					_entries[0] = entry;
				} else {
					index = (entry._key_hash & 0x7fffffff) % new_length;

					entry._next = _entries[index];
					_entries[index] = entry;
				}
			}
		}
	}

	// Serialization

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields carry loadFactor and threshold; then capacity, size and each key followed
		// by its value are written in bucket order.
		out.defaultWriteObject();

		int capacity = _entries.length;
		out.writeInt(capacity);
		out.writeInt(_size);

		for (int i = 0; i < capacity; i++) {

			HashMapEntry entry = _entries[i];

			for (; entry != null; entry = entry._next) {

				out.writeObject(entry._key);
				out.writeObject(entry._value);
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		if (threshold < 0 || loadFactor <= 0.0) {
			throw new IOException();
		}

		int capacity = in.readInt();
		if (capacity < 0) {
			throw new IOException();
		}

		int size = in.readInt();
		if (size < 0) {
			throw new IOException();
		}

		// The stored capacity is used only up to 16 slots, so 64 gives 16 and 0 gives 1; put then
		// grows the array as the mappings are re-added.
		int tableLength = 1;
		while (tableLength < capacity && tableLength < 16) {
			tableLength <<= 1;
		}

		threshold = (int) (loadFactor * tableLength);

		_entries = new HashMapEntry[tableLength];

		for (int i = 0; i < size; i++) {
			K key = (K) in.readObject();
			V value = (V) in.readObject();
			// Re-adding through put recomputes every bucket index from the key's hashCode in the
			// reading process.
			put(key, value);
		}
	}

	// Static members

	private static final long serialVersionUID = 362498820763181265L;

	/**
	 * Type codes the views pass to the iterator to choose whether next returns the key, the value
	 * or the entry itself.
	 */
	static final byte KEY_ITERATOR = 0;

	static final byte VALUE_ITERATOR = 1;

	static final byte ENTRY_ITERATOR = 2;

}
