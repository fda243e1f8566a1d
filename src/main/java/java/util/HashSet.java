/*
 * Stores set elements as keys of a HashMap whose values are all the shared DUMMY object, so each
 * operation delegates to the map and membership means key presence. Serialization writes the map's
 * capacity, load factor, size and keys, and reading builds a fresh map from them.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * This class represents an implementation of the Set interface which is backed by a HashMap...
 */
public class HashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable {

	// Instance members
	public transient HashMap<E, Object> _map;

	// Constructors
	public HashSet() {
		_map = new HashMap<E, Object>();
	}

	public HashSet(Collection<? extends E> source) {

		// Twice the source size with a minimum of 11, which HashMap rounds up to a power of two: 3
		// elements give 16 slots, 20 give 40 and so 64.
		int size = source.size() * 2;
		if (size < 11)
			size = 11;

		_map = new HashMap<E, Object>(size);
		Iterator<? extends E> iter = source.iterator();
		while (iter.hasNext()) {
			_map.put(iter.next(), DUMMY);
		}
	}

	/**
	 * Leaves _map null; the other methods dereference it, so the creator must assign it first.
	 */
	HashSet(boolean init) {

	}

	public HashSet(int capacity, float maxLoadFactor) {
		_map = new HashMap<E, Object>(capacity, maxLoadFactor);
	}

	public HashSet(int capacity) {
		_map = new HashMap<E, Object>(capacity);
	}

	// Public instance members

	public Iterator<E> iterator() {
		return _map.keySet().iterator();
	}

	public int size() {
		return _map.size();
	}

	public boolean isEmpty() {
		return _map.isEmpty();
	}

	public boolean contains(Object obj) {
		return _map.containsKey(obj);
	}

	public boolean add(E obj) {
		// DUMMY is never null, so put returns null only when the element was not already present.
		if (_map.put(obj, DUMMY) == null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean remove(Object obj) {
		// Every stored value is DUMMY, so a non-null result means the element was present.
		if (_map.remove(obj) != null) {
			return true;
		} else {
			return false;
		}
	}

	public void clear() {
		_map.clear();
	}

	public Object clone() {
		try {
			HashSet newSet = (HashSet) super.clone();
			// The copy gets its own cloned map, so adding to one set does not change the other.
			newSet._map = (HashMap) _map.clone();
			return newSet;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	// Serialization

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();

		int capacity = _map.capacity();
		float loadFactor = _map.loadFactor();

		out.writeInt(capacity);
		out.writeFloat(loadFactor);

		int size = _map.size();
		out.writeInt(size);

		for (Iterator<E> it = _map.keySet().iterator(); it.hasNext();) {
			out.writeObject(it.next());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		int capacity = in.readInt();
		float loadFactor = in.readFloat();

		try {
			// The capacity is capped at 16 and an invalid load factor's IllegalArgumentException
			// is reported as IOException; put grows the map as elements are added.
			_map = new HashMap<E, Object>(Math.min(capacity, 16), loadFactor);
		} catch (IllegalArgumentException e) {
			throw new IOException();
		}

		int size = in.readInt();
		if (size < 0) {
			throw new IOException();
		}

		for (int i = 0; i < size; i++) {
			E obj = (E) in.readObject();
			_map.put(obj, DUMMY);
		}
	}

	// Static members
	static final Object DUMMY = new Object();

	private static final long serialVersionUID = -5024744406713321676L;

}
