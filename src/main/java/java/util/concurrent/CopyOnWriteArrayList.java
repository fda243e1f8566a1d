package java.util.concurrent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.BitSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * A copy-on-write list implementation.
 */
public class CopyOnWriteArrayList<E> implements List<E>, RandomAccess, 
													Cloneable, Serializable
{
	transient Object[] m_array;
	transient int m_size;
	/**
	 * True once the current m_array has been handed to an iterator or to writeObject. While set,
	 * any write that would change a slot those readers can see copies the array first.
	 */
	transient boolean m_refs = false;
	transient long m_version = 0; // used by COWSubList to prevent comodification
	private static final long serialVersionUID = 8673264195747942595L;
	private static final int  DEFAULT_CAPACITY=10;
	private static final int  GROWTH_FACTOR=140;
	private static final int  SHRINKAGE_FACTOR=117;
	private static final int  THRESHOLD_FACTOR=113;
	private static final int  MIN_INCREMENT=DEFAULT_CAPACITY;

	public CopyOnWriteArrayList() {
		super();
		m_array = new Object[DEFAULT_CAPACITY];
		m_size = 0;
	}

	public CopyOnWriteArrayList(Collection<? extends E> c) {
		super();
		// The array comes from the collection's toArray. It may have no spare slot, so the first
		// add grows it.
		m_array = c.toArray();
		m_size = c.size();
	}

	public CopyOnWriteArrayList(E[] array) {
		super();
		// Copied so that later changes to the caller's array do not show through.
		m_array = new Object[array.length];
		System.arraycopy(array, 0, m_array, 0, array.length);
		m_size = array.length;
	}

	public synchronized int size() {
		return m_size;
	}

	public synchronized boolean isEmpty() {
		if (m_size == 0)
			return true;
		else
			return false;
	}

	public boolean contains(Object o) {
		if (indexOf(o) >= 0)
			return true;
		else
			return false;
	}

	public synchronized int indexOf(Object o) {
		return indexOfImpl(o, 0, m_size);
	}

	public synchronized int indexOf(E o, int index) {
		// A start past the end finds nothing. Only a negative start throws.
		if (index > m_size)
			return -1;
		if (index < 0)
			throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
		return indexOfImpl(o, index, m_size);
	}

	public synchronized int lastIndexOf(Object o) {
		return lastIndexOfImpl(o, m_size-1, 0);
	}

	public synchronized int lastIndexOf(E o, int index) {
		if (index < 0)
			return -1;
		// Here the start must be a valid index. A negative one simply finds nothing.
		if (index >= m_size)
			throw new ArrayIndexOutOfBoundsException(Integer.toString(index));
		return lastIndexOfImpl(o, index, 0);
	}

	public synchronized Object clone() {
		CopyOnWriteArrayList l = null;
		try {
			l = (CopyOnWriteArrayList) super.clone();
		} catch (CloneNotSupportedException e) { 
			// this shouldn't happen, since we support cloning
			throw new InternalError();
		}
		// super.clone shares m_array with this list, so give the clone its own exact-size copy.
		l.m_array = this.toArray();
		return l;
	}

	public synchronized Object[] toArray() {
		Object[] result = new Object[m_size];
		System.arraycopy(m_array, 0, result, 0, m_size);
		return result;
	}

	public synchronized<T> T[] toArray(T[] a) {
		if (a == null || m_size > a.length) {
			T[] newArray = (T[])Array.newInstance(
					a.getClass().getComponentType(), m_size);
			a = newArray;
		}
		System.arraycopy(m_array, 0, a, 0, m_size);
		// When the caller's array is longer, a null marks where the elements end.
		if (m_size < a.length)
			a[m_size] = null;
		return a;
	}

	public synchronized E get(int index) {
		if (index < 0 || index >= m_size)
			throw new IndexOutOfBoundsException("Index: " + index + 
												", Size: " + m_size);
		return (E)m_array[index];
	}

	public synchronized E set(int index, E element) {
		if (index < 0 || index >= m_size)
			throw new IndexOutOfBoundsException("Index: " + index + 
					   			", Size: " + m_size);
		return setImpl(index, element);
	}

	public synchronized boolean add(E element) {
		addImpl(m_size, element); 
		return true;
	}

	public synchronized void add(int index, E element) {
		if (index < 0 || index > m_size)
			throw new IndexOutOfBoundsException("Index: " + index + 
												", Size: " + m_size);
		addImpl(index, element);
	}

	public synchronized E remove(int index) {
		if (index < 0 || index >= m_size)
			throw new IndexOutOfBoundsException("Index: " + index + 
												", Size: " + m_size);
		return removeImpl(index, index+1);
	}

	public synchronized boolean remove(Object o) {
		int index = indexOfImpl(o, 0, m_size);
		if (index >= 0) {
			removeImpl(index, index+1);
			return true;
		} else
			return false;
	}

	public synchronized boolean addIfAbsent(E element) {
		if (indexOfImpl(element, 0, m_size) < 0) {
			addImpl(m_size, element); 
			return true;
		} else
			return false;
	}

	public synchronized boolean containsAll(Collection<?> c) {
		for (Object o : c) {
			if (indexOfImpl(o, 0, m_size) < 0)
				return false;
		}
		return true;
	}

	public synchronized boolean removeAll(Collection<?> c) {
		boolean hasNull = false;
		boolean result = false;
		// A BitSet marks each slot once, so duplicates in c or repeated matches remove an element
		// only once.
		BitSet markedElements = new BitSet(m_size);
		for (Object o : c) {
			// A null in c cannot call equals, so nulls are matched by identity in one separate
			// pass.
			if (o == null)
				hasNull = true;
			else {
				for (int i = 0; i < m_size; i++) {
					if (o.equals(m_array[i])) {
						markedElements.set(i);
						result = true;
					}
				}
			}
		}
		if (hasNull) {
			for (int i = 0; i < m_size; i++) {
				if (m_array[i] == null) {
					markedElements.set(i);
					result = true;
				}
			}
		}
		if (result)
			return removeMarkedElements(markedElements);
		else
			return false;
	}

	public synchronized boolean retainAll(Collection<?> c) {
		boolean result = false;
		BitSet markedElements = new BitSet(m_size);
		for (int i = 0; i < m_size; i++) {
			if (!c.contains(m_array[i])) {
				markedElements.set(i);
				result = true;
			}
		}
		if (result) 
			return removeMarkedElements(markedElements);
		else
			return false;
	}

	public synchronized int addAllAbsent(Collection<? extends E> c) {
		int count = 0;
		for (Object o : c) {
			// Checked against the list as it grows, so duplicates within c are added only once.
			if (indexOfImpl(o, 0, m_size) < 0) {
				addImpl(m_size, (E)o);
				count++;
			}
		}
		return count;
	}

	public synchronized void clear() {
		// Clearing in place is only allowed when no snapshot shares the array. Otherwise a fresh
		// array keeps iterators and writeObject seeing the old elements.
		if (m_refs == false && m_size <= DEFAULT_CAPACITY) {
			// clear in place if no one holds a reference to the array
			// and the array is small
			for (int i = 0; i < m_size; i++)
				m_array[i] = null;
		} else {
			// otherwise allocate a new array
			m_array = new Object[DEFAULT_CAPACITY];
		}
		m_version++;
		m_size = 0;
		m_refs = false;
	}

	public synchronized boolean addAll(Collection<? extends E> c) {
		if (c.size() == 0)
			return false; // Collection is empty, so no copy is necessary
		addAllImpl(m_size, c);
		return true;
	}

	public synchronized boolean addAll(int index, Collection<? extends E> c) {
		if (index < 0 || index > m_size)
			throw new IndexOutOfBoundsException("Index: " + index + 
												", Size: " + m_size);
		if (c.size() == 0)
			return false; // Collection is empty, so no copy is necessary
		addAllImpl(index, c);
		return true;
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		Object[] array;
		int size;
		// Capture array and size under the lock and mark the array shared. The stream is then
		// written outside the lock, and later mutations copy instead of touching this array.
		synchronized(this) {
			array = m_array;
			size = m_size;
			m_refs = true;
		}
		s.defaultWriteObject();
		s.writeInt(size);
		for (int i = 0; i < size; i++)
			s.writeObject(array[i]);
	}

	private void readObject(ObjectInputStream s) 
						throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		int sz = s.readInt();
		// A negative count would fail the allocation, so reject it as a stream error.
		if (sz < 0)
			throw new IOException();
		// Sized exactly to the count with no spare slot, so the first add grows the array.
		Object[] array = new Object[sz];
		for (int i = 0; i < sz; i++)
			array[i] = s.readObject();
		m_array = array;
		m_size = sz;
		m_refs = false;
	}

	public synchronized String toString() {
		if (m_size == 0)
			return "[]";
		StringBuffer buf = new StringBuffer("[");
		for (int i = 0; i < m_size - 1; i++)
			buf.append(m_array[i] + ", ");
		buf.append(m_array[m_size - 1] + "]");
		return buf.toString();
	}

	public synchronized boolean equals(Object o) {
		if (o == null || !(o instanceof List))
			return false;
		if (o == this)
			return true;
		List other = (List)o;
		if (other.size() != m_size)
			return false;
		int i = 0;
		ListIterator<E> iter = other.listIterator();
		while (iter.hasNext() && i < m_size) {
			Object element = iter.next();
			if ( !(element == null && m_array[i] == null) &&
				 !(element != null && element.equals(m_array[i])) )
				return false;
			i++;
		}
		// Both sides must run out together. Sizes were already equal, so this guards a list whose
		// iterator disagrees with its size().
		if (i == m_size && !iter.hasNext())
			return true;
		else
			return false;
	}

	public synchronized int hashCode() { 
		int hash = 1;
		for (int i = 0; i < m_size; i++) {
			// Follows the List.hashCode formula so equal lists hash alike. An empty list gives 1,
			// and [null] gives 31.
			hash = 31*hash + (m_array[i]==null ? 0 : m_array[i].hashCode());
		}
		return hash; 
	}
	
	public synchronized Iterator<E> iterator() { 
		return new COWIterator(0);
	}

	public synchronized ListIterator<E> listIterator() { 
		return new COWIterator(0);
	}

	public synchronized ListIterator<E> listIterator(int index) { 
		if (index < 0 || index > m_size)
			throw new IndexOutOfBoundsException("Index: " + index +
												", Size: " + m_size);
		return new COWIterator(index);
	}

	private ListIterator<E> listIterator(int index, int min, int max) {
		// Only max is checked. The callers pass in-range index and min.
		if (max > m_size)
			throw new IndexOutOfBoundsException();
		return new COWIterator(index, min, max);
	}

	private int indexOfImpl(Object o, int start, int end) {
		if (o == null) {
			for (int i = start; i < end; i++) {
				if (m_array[i] == null)
					return i;
			}
			return -1;
		} else {
			for (int i = start; i < end; i++) {
				if (o.equals(m_array[i]))
					return i;
			}
			return -1;
		}
	}

	private int lastIndexOfImpl(Object o, int start, int end) {
		if (o == null) {
			for (int i = start; i >= end; i--) {
				if (m_array[i] == null)
					return i;
			}
			return -1;
		} else {
			for (int i = start; i >= end; i--) {
				if (o.equals(m_array[i]))
					return i;
			}
			return -1;
		}
	}

	private E setImpl(int index, E element) {
		m_version++;
		E result = (E)m_array[index];
		// An iterator or writeObject holds this array, so write into a copy and leave their
		// snapshot untouched.
		if (m_refs) {
			Object[] newArray = new Object[m_array.length];
			System.arraycopy(m_array, 0, newArray, 0, m_size);
			m_array = newArray;
			m_refs = false;
		}
		m_array[index] = element;
		return result;
	}

	private void addImpl(int index, E element) {
		m_version++;
		Object[] array = m_array;
		// only increase the size of the array if we are at capacity
		if (m_size == m_array.length || (index < m_size && m_refs)) {
			int newCapacity;
			// the current array has references, so create a new one
			// extend the size of the array iff it is at capacity
			if (m_size == m_array.length) {
				// Grows by about 1.09x: 140/128. For length 10 that is 1400 >> 7 = 10, so
				// MIN_INCREMENT raises it to 20. For length 200 it gives 218.
				newCapacity = (m_array.length * GROWTH_FACTOR) >> 7;
				if (newCapacity < m_array.length + MIN_INCREMENT)
					newCapacity = m_array.length + MIN_INCREMENT;
			} else
				newCapacity = m_array.length;
			array = new Object[newCapacity];
			m_refs = false;
			System.arraycopy(m_array, 0, array, 0, index);
		}
		// do not copy the last element if adding at the end of the list
		if (index < m_size) {
			System.arraycopy(m_array, index, array, index + 1, m_size - index);
		}
		array[index] = element;
		m_array = array;
		m_size++;
	}

	private void addAllImpl(int index, Collection<? extends E> c) {
		m_version++;
		Object[] array = m_array;
		Iterator<? extends E> iter = c.iterator();
		int csize = c.size();
		int requiredSize = m_size + csize;
		// only increase the size of the array if we are close to capacity
		if (requiredSize >= m_array.length || (index < m_size && m_refs)) {
			int newCapacity;
			// the current array has references, or not enough room,
			// so create a new one
			// extend the size of the array iff there is not enough room
			if (requiredSize >= m_array.length) {
				newCapacity = (m_array.length * GROWTH_FACTOR) >> 7;
				if (newCapacity < m_array.length + MIN_INCREMENT)
					newCapacity = m_array.length + MIN_INCREMENT;
				// A bulk add may need more than one growth step, so take the required size
				// directly.
				if (newCapacity < requiredSize)
					newCapacity = requiredSize;
			} else 
				newCapacity = m_array.length;
			array = new Object[newCapacity];
			System.arraycopy(m_array, 0, array, 0, index);
			m_refs = false;
		}
		// copy the elements back to the array, if necessary
		if (index < m_size) {
			System.arraycopy(m_array, index, array, index + csize, 
					   				m_size - index);
		}

		int i;
		// insert elements of c, checking the iterator in case c holds
		// fewer elements than its reported size
		for (i = 0; iter.hasNext() && i < csize; i++)
			array[index+i] = iter.next();
		m_array = array;
		m_size = requiredSize;
		// this should never be the case, but just in case,
		if (i < csize) {
			// if there are fewer elements than expected, remove the slack
			System.arraycopy(array, index + csize, array, index + i, 
								requiredSize - (index+csize));
		} else {
			// add any elements beyond the reported size
			i = index+csize;
			// Elements beyond the reported size go in one at a time through addImpl, which grows
			// and copies as needed.
			while (iter.hasNext())
				addImpl(i++, iter.next());
		}
	}

	private E removeImpl(int start, int end) {
		m_version++;
		Object[] array = m_array;
		int requiredCapacity = m_size - (end - start);
		Object result = null;
		boolean shrunk=false;
		result = m_array[start];
		// The threshold is about 0.88x the length (113/128) and at most length - 13. For length 20
		// it is 2260 >> 7 = 17, capped to 7. For length 10 it is capped to -3, so arrays of length
		// 13 or less never shrink.
		int threshold = (m_array.length * THRESHOLD_FACTOR) >> 7;
		// make sure the threshold allows at least the minimum increment
		if (threshold > m_array.length - MIN_INCREMENT - 3)
			threshold = m_array.length - MIN_INCREMENT - 3;
		// create a new array if the current one is shared or below threshold
		if (m_refs || requiredCapacity < threshold) {
			int newCapacity = m_array.length;
			// only shrink if we are below threshold
			if (requiredCapacity < threshold) {
				// Shrinks by about 0.91x (117/128), but always by at least MIN_INCREMENT and never
				// below it. For length 20 that is 2340 >> 7 = 18, capped to 10.
				newCapacity = (newCapacity * SHRINKAGE_FACTOR) >> 7;
				if (newCapacity > m_array.length - MIN_INCREMENT)
					newCapacity = m_array.length - MIN_INCREMENT;
				// just in case we shrink too far, maintain at least 
				// MIN_INCREMENT space
				if (newCapacity < MIN_INCREMENT)
					newCapacity = MIN_INCREMENT;
			}
			array = new Object[newCapacity];
			// Set even when only copying a shared array at the same length, because a new array
			// has no stale slots to clear.
			shrunk = true;
			// copy the elements before the removed range
			System.arraycopy(m_array, 0, array, 0, start);
			m_refs = false;
		}
		// shift the elements after the removed range
		if (end < m_size) {
			System.arraycopy(m_array, end, array, start, m_size - end);
		}
		// clear the excess space if we have the opportunity
		if (!shrunk) {
			// In place, the vacated tail still holds references, so null them so they can be
			// collected.
			for (int i = requiredCapacity; i < m_size; i++)
				array[i] = null;
		}

		m_size = requiredCapacity;
		m_array = array;
		return (E)result;
	}

	private boolean removeMarkedElements(BitSet markedElements) {
		int cardinality = markedElements.cardinality();
		if (cardinality == 0)
			return false; // no elements to remove
		Object[] array = m_array;
		int requiredCapacity = m_size - cardinality;
		boolean shrunk = false;
		int threshold = (m_array.length * THRESHOLD_FACTOR) >> 7;
		// make sure the threshold allows at least the minimum increment
		if (threshold > m_array.length - MIN_INCREMENT - 3)
			threshold = m_array.length - MIN_INCREMENT - 3;
		// create a new array if the current one is shared or below threshold
		if (m_refs || requiredCapacity < threshold) {
			int newCapacity = m_array.length;
			if (requiredCapacity < threshold) {
				newCapacity = (newCapacity * SHRINKAGE_FACTOR) >> 7;
				if (newCapacity > m_array.length - MIN_INCREMENT)
					newCapacity = m_array.length - MIN_INCREMENT;
				// just in case we shrink too far, maintain at least 
				// MIN_INCREMENT space
				if (newCapacity < MIN_INCREMENT)
					newCapacity = MIN_INCREMENT;
			}
			array = new Object[newCapacity];
			m_refs = false;
			shrunk = true;
		} 
		int newSize = 0;
		// Compacting in place is safe: newSize never passes i, so no unread element is
		// overwritten.
		for (int i = 0; i < m_size; i++) {
			if (!markedElements.get(i))
				array[newSize++] = m_array[i];
		}
		// clear the excess space if we have the opportunity
		if (!shrunk) {
			for (int i = requiredCapacity; i < m_size; i++)
				m_array[i] = null;
		}
		m_array = array;
		m_size = requiredCapacity;
		// Unlike the other mutators, the version is bumped only when something is actually
		// removed.
		m_version++;
		return true;
	}

	public synchronized List<E> subList(int fromIndex, int toIndex) { 
		if (fromIndex < 0 || fromIndex > toIndex || toIndex > m_size)
			throw new IndexOutOfBoundsException();
		return new COWSubList(fromIndex, toIndex);
	}

	private class COWIterator implements ListIterator<E> {
		private final Object[] snapshot;
		private int cursor;
		private final int minIndex; 
		private final int maxIndex;

		public COWIterator(int initialElement) {
			this(initialElement, 0, m_size);
		}

		public COWIterator(int initialElement, int min, int max) {
			// Holds the array as it is now, bounded by the size at creation. Setting m_refs makes
			// later in-place mutations copy first, so this snapshot never changes.
			snapshot = m_array;
			maxIndex = max;
			minIndex = min;
			m_refs = true;
			cursor = initialElement;
		}

		public boolean hasNext() { 
			if (cursor < maxIndex)
				return true;
			else
				return false;
		}

		public E next() { 
			if (cursor == maxIndex)
				throw new NoSuchElementException();
			return (E)snapshot[cursor++];
		}

		public boolean hasPrevious() { 
			if (cursor > minIndex)
				return true;
			else
				return false;
		}

		public E previous() { 
			if (cursor == minIndex)
				throw new NoSuchElementException();
			return (E)snapshot[--cursor];
		}

		public int previousIndex() { 
			return cursor-1-minIndex;
		}

		public int nextIndex() { 
			return cursor-minIndex;
		}

		public void remove() { 
			throw new UnsupportedOperationException();
		}

		public void set(E element) {
			throw new UnsupportedOperationException();
		}

		public void add(E element) {
			throw new UnsupportedOperationException();
		}
	}

	// A view of a range of the parent list; it becomes invalid
	// when the parent list is modified outside of it.
	private class COWSubList extends AbstractList<E> {
		private int m_fromIndex;
		private int m_toIndex;
		private long m_localVersion;

		public COWSubList(int fromIndex, int toIndex) {
			super();
			m_fromIndex = fromIndex;
			m_toIndex = toIndex;
			// Records the parent version. Any change made through the parent or another view bumps
			// m_version and makes this view throw.
			m_localVersion = m_version;
		}

		private void checkForComodification(long version) {
			if (m_localVersion != version)
				throw new ConcurrentModificationException();
		}

		public void add(int index, E element) {
			synchronized(CopyOnWriteArrayList.this) {
				checkForComodification(m_version);
				if (index < 0 || index > m_toIndex - m_fromIndex)
					throw new IndexOutOfBoundsException("Index: " + index + 
											    ",Size: " + (m_toIndex - m_fromIndex));
				addImpl(m_fromIndex + index, element);
				m_toIndex++;
				// Resync after our own mutation so this view stays valid. Sibling and nested views
				// still go stale.
				m_localVersion = m_version;
			}
		}

		public void clear() {
			synchronized(CopyOnWriteArrayList.this) {
				checkForComodification(m_version);
				removeImpl(m_fromIndex, m_toIndex);
				m_localVersion = m_version;
			}
			m_toIndex = m_fromIndex;
		}

		public E get(int index) {
			synchronized(CopyOnWriteArrayList.this) {
				if (index < 0 || index >= m_toIndex - m_fromIndex) 
					throw new IndexOutOfBoundsException("Index: " + index + 
											    ",Size: " + (m_toIndex - m_fromIndex));
				// need version since containing array may have changed
				checkForComodification(m_version);
				return (E)m_array[m_fromIndex + index];
			}
		}

		public Iterator<E> iterator() {
			synchronized(CopyOnWriteArrayList.this) {
				// need version since containing array may have changed
				checkForComodification(m_version);
				// Iterators are bounded to the view's range in absolute indices, so previous()
				// stops at m_fromIndex.
				return CopyOnWriteArrayList.this.listIterator(m_fromIndex, m_fromIndex, m_toIndex);
			}
		}

		public ListIterator<E> listIterator(int index) {
			synchronized(CopyOnWriteArrayList.this) {
				// need version since containing array may have changed
				checkForComodification(m_version);
				if (index < 0 || index > m_toIndex - m_fromIndex)
					throw new IndexOutOfBoundsException("Index: " + index + 
											   ", Size: " + (m_toIndex - m_fromIndex));
				return CopyOnWriteArrayList.this.listIterator(m_fromIndex + index, m_fromIndex, m_toIndex);
			}
		}

		public E remove(int index) {
			synchronized(CopyOnWriteArrayList.this) {
				if (index < 0 || index >= m_toIndex - m_fromIndex) 
					throw new IndexOutOfBoundsException("Index: " + index + 
											    ",Size: " + (m_toIndex - m_fromIndex));
				// need version since containing array may have changed
				checkForComodification(m_version);
				Object result = removeImpl(m_fromIndex + index, m_fromIndex + index + 1);
				m_localVersion = m_version;
				m_toIndex--;
				return (E)result;
			}
		}

		public E set(int index, E element) {
			synchronized(CopyOnWriteArrayList.this) {
				if (index < 0 || index >= m_toIndex - m_fromIndex) 
					throw new IndexOutOfBoundsException("Index: " + index + 
										    ",Size: " + (m_toIndex - m_fromIndex));
				// need version since containing array may have changed
				checkForComodification(m_version);
				E value = setImpl(m_fromIndex + index, element);
				m_localVersion = m_version;
				return value;
			}
		}

		public int size() {
			synchronized(CopyOnWriteArrayList.this) {
				// need version since containing array may have changed
				checkForComodification(m_version);
				return m_toIndex - m_fromIndex;
			}
		}

		public List<E> subList(int fromIndex, int toIndex) { 
			synchronized(CopyOnWriteArrayList.this) {
				// need version since containing array may have changed
				checkForComodification(m_version);
				if (fromIndex < 0 || fromIndex > toIndex || 
					toIndex > m_toIndex - m_fromIndex)
					throw new IndexOutOfBoundsException();
				// Indices are absolute in the parent. A nested view captures the version now, so
				// mutating this view invalidates it.
				return new COWSubList(m_fromIndex + fromIndex, m_fromIndex + toIndex);
			}
		}
	}

	// returns a copy of the current elements
	Object[] getArray() {
		return toArray();
	}
}
