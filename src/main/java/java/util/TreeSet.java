/*
 * Sorted set of distinct elements kept as the keys of a TreeMap, with HashSet.DUMMY stored as
 * every value. Queries, ordering and duplicate detection all go to that map, so elements sort by
 * the map's comparator, or by natural ordering when there is none. Range views wrap the map's
 * submap, head map or tail map in TreeSubSet. Serialization is done by hand: the comparator, the
 * count and then the elements, which readObject reads back in the same order.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TreeSet<E> extends AbstractSet<E> implements SortedSet<E>,
		Cloneable, Serializable {
	/**
	 * Set view over a SortedMap range. Size, iteration, ordering and endpoints come from the
	 * wrapped map, and narrowing a view again wraps the narrower submap of that same map.
	 */
	private static class TreeSubSet extends AbstractSet implements SortedSet {

		private SortedMap _submap;

		public TreeSubSet(SortedMap map) {
			this._submap = map;
		}

		public int size() {
			return this._submap.size();
		}

		public Iterator iterator() {
			return this._submap.keySet().iterator();
		}

		public boolean add(Object e) {
			// put returns the key's previous value, so a null result means the key was not there
			// before and the element counts as newly added.
			return null == this._submap.put(e, HashSet.DUMMY);
		}

		public Comparator comparator() {
			return this._submap.comparator();
		}

		public SortedSet subSet(Object fromElement, Object toElement) {
			return new TreeSubSet(this._submap.subMap(fromElement, toElement));
		}

		public SortedSet headSet(Object toElement) {
			return new TreeSubSet(this._submap.headMap(toElement));
		}

		public SortedSet tailSet(Object fromElement) {
			return new TreeSubSet(this._submap.tailMap(fromElement));
		}

		public Object first() {
			return this._submap.firstKey();
		}

		public Object last() {
			return this._submap.lastKey();
		}
	}

	private static final long serialVersionUID = -2479143000061671589L;

	/**
	 * Marked transient because writeObject and readObject write and rebuild its contents
	 * themselves.
	 */
	public transient TreeMap<E, Object> _map = null;

	public TreeSet() {
		this._map = new TreeMap();
	}

	public TreeSet(Comparator<? super E> comparator) {
		this._map = new TreeMap(comparator);
	}

	/**
	 * Uses a natural-ordering map, so the collection's elements must be mutually comparable.
	 */
	public TreeSet(Collection<? extends E> collection) {
		this._map = new TreeMap();
		this.addAll(collection);
	}

	/**
	 * Takes the source set's comparator so the copy sorts the same way; a null comparator gives
	 * natural ordering.
	 */
	public TreeSet(SortedSet<E> set) {
		this._map = new TreeMap(set.comparator());
		this.addAll(set);
	}

	public Iterator<E> iterator() {
		return this._map.keySet().iterator();
	}

	public int size() {
		return this._map.size();
	}

	public boolean isEmpty() {
		return this._map.isEmpty();
	}

	public boolean contains(Object o) {
		return this._map.containsKey(o);
	}

	public boolean add(E e) {
		return null == this._map.put(e, HashSet.DUMMY);
	}

	public boolean remove(Object o) {
		// remove returns the value that was stored for the key, so a non-null result means the
		// element was present.
		return null != this._map.remove(o);
	}

	public void clear() {
		this._map.clear();
	}

	/**
	 * The result depends only on whether the collection is empty; the put results are ignored, so
	 * a non-empty collection of elements already present still returns true.
	 */
	public boolean addAll(Collection<? extends E> collection) {
		if (collection.isEmpty()) {
			return false;
		}

		for (E o : collection) {
			this._map.put(o, HashSet.DUMMY);
		}
		return true;
	}

	public SortedSet<E> subSet(E fromElement, E toElement) {
		return new TreeSubSet(this._map.subMap(fromElement, toElement));
	}

	public SortedSet<E> headSet(E toElement) {
		return new TreeSubSet(this._map.headMap(toElement));
	}

	public SortedSet<E> tailSet(E fromElement) {
		return new TreeSubSet(this._map.tailMap(fromElement));
	}

	public Comparator<? super E> comparator() {
		return this._map.comparator();
	}

	public E first() {
		return this._map.firstKey();
	}

	public E last() {
		return this._map.lastKey();
	}

	/**
	 * super.clone copies the field as a reference, so _map is replaced with a clone; without that
	 * step the copy and the original would share one map object.
	 */
	public Object clone() {
		TreeSet copy = null;
		try {
			copy = (TreeSet) super.clone();
			copy._map = (TreeMap) this._map.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
		return copy;
	}

	/**
	 * Stream layout after the default fields: the comparator (possibly null), the element count,
	 * then each element in ascending key order.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		try {
			s.defaultWriteObject();
		} catch (Exception ex) {
			return;
		}
		s.writeObject(this._map.comparator());
		s.writeInt(this._map.size());
		for (E element : this._map.keySet()) {
			s.writeObject(element);
		}
	}

	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();
		Object comparator = s.readObject();
		// A null comparator was written for a natural-ordering set, so the map is rebuilt without
		// one.
		if (comparator != null) {
			this._map = new TreeMap((Comparator) comparator);
		} else {
			this._map = new TreeMap();
		}

		int size = s.readInt();
		// A negative count cannot come from writeObject, so the stream is rejected as corrupt.
		if (size < 0) {
			throw new IOException();
		}

		// Each element goes through put, so it is placed by the restored comparator and not by its
		// position in the stream.
		for (int i = 0; i < size; ++i) {
			this._map.put((E) s.readObject(), HashSet.DUMMY);
		}
	}
}
