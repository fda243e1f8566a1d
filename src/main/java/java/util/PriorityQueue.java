/*
 * Keeps elements in a binary min-heap stored from index 1 of m_array, so slot i has children 2i
 * and 2i+1 and parent i>>1, and slot 0 is always unused. offer and the collection initializers
 * append at slot size and sift up. poll and delete move the last element into the emptied slot and
 * restore order by sifting; every comparison goes through lessThan. The array doubles when full
 * and halves once under a quarter used, never below m_initialCapacity + 1. Each structural change
 * bumps modCount, which PQIterator checks to detect changes made outside it.
 */
package java.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PriorityQueue<E> extends AbstractQueue<E> implements Serializable {

	private static final long serialVersionUID = -7720805057305804111L;

	private static final int DEFAULT_SIZE = 11;

	/**
	 * Each PQIterator keeps a copy of this count and throws ConcurrentModificationException when
	 * it no longer matches.
	 */
	private transient long modCount;

	/**
	 * Smallest size the array shrinks back to, plus the unused slot 0. Being transient, readObject
	 * resets it to DEFAULT_SIZE.
	 */
	public transient int m_initialCapacity;

	public Comparator<? super E> comparator = null;


	/**
	 *  Number of elements currently stored in this queue.
	 */
	public int size;

	/**
	 * An array of E's that represent the underlying 
	 * heap data structure storage.
	 */
	public transient Object[] m_array;

	/**
	 * Constructs a new instance of PriorityQueue with comparator
	 * set to null.
	 */
	public PriorityQueue() {
		// Array length 12, so slots 1..11 hold elements before the first doubling.
		m_initialCapacity = DEFAULT_SIZE;
		m_array = new Object[m_initialCapacity + 1];
		size = 0;
	}

	/**
	 * Constructs a new instance of PriorityQueue whose comparator is taken
	 * from the given collection if it is a priority queue or sorted set,
	 * and null otherwise. The capacity is based on the given collection's size.
	 * The elements of the queue are populated from the given collection.
	 * @param collection collection that contains all the elements 
	 *  to be used to populate this queue.
	 */
	public PriorityQueue(Collection<? extends E> collection) {
		// A PriorityQueue is already heap-ordered, so its array is copied as it is instead of
		// re-inserting each element.
		if (collection instanceof PriorityQueue) {
			initializeFromPriorityQueue((PriorityQueue<E>) collection);
		} else {
			if (collection instanceof SortedSet) {
				comparator = ((SortedSet<E>) collection).comparator();
			}

			initializeFromCollection(collection);
		}
	}

	/**
	 * Constructs a new instance of PriorityQueue with comparator
	 * set to null and capacity equal to the given capacity.
	 * The elements of the queue are empty.
	 * @param capacity initial capacity of this queue.
	 * @throws IllegalArgumentException if capacity is less than 1.
	 */
	public PriorityQueue(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException();
		}

		this.m_initialCapacity = capacity;
		m_array = new Object[m_initialCapacity + 1];
		size = 0;
	}

	/**
	 * Constructs a new instance of PriorityQueue with comparator
	 * set to the given comparator and capacity equal to the given capacity.
	 * The elements of the queue are empty.
	 * @param capacity initial capacity of this queue.
	 * @param comparator the comparator used to determine the precedence order
	 *   of the elements in this queue. Supply null to order the elements
	 *   according to their natural ordering.
	 * @throws IllegalArgumentException if capacity is less than 1.
	 */
	public PriorityQueue(int capacity, Comparator<? super E> comparator) {
		if (capacity < 1) {
			throw new IllegalArgumentException();
		}

		this.m_initialCapacity = capacity;
		m_array = new Object[m_initialCapacity + 1];
		size = 0;
		this.comparator = comparator;
	}

	/**
	 * Constructs a new instance of PriorityQueue with comparator
	 * set to the comparator used by provided priority queue and 
	 * a capacity based on the given queue size.
	 * The elements of the queue are populated from the given queue.
	 * @param queue queue that contains all the elements 
	 *  to be used to populate this queue.
	 */
	public PriorityQueue(PriorityQueue<? extends E> queue) {
		initializeFromPriorityQueue(queue);
	}

	/**
	 * Constructs a new instance of PriorityQueue with comparator
	 * set to the comparator used by provided sorted set and 
	 * a capacity based on the given set size.
	 * The elements of the queue are populated from the given set.
	 * @param sortedSet sorted set that contains all the elements 
	 *  to be used to populate this queue.
	 */
	public PriorityQueue(SortedSet<? extends E> sortedSet) {
		comparator = (Comparator<? super E>) sortedSet.comparator();
		initializeFromCollection(sortedSet);
	}

	@Override
	public boolean add(E object) {
		return offer(object);
	}

	@Override
	public void clear() {
		modCount++;

		// An array that never grew is reused, and only slots 1..size are nulled. A grown array is
		// replaced, so clear also returns its memory.
		if (m_array.length <= m_initialCapacity + 1) {
			for (int i = 1; i <= size; i++) {
				m_array[i] = null;

			}
		} else {
			m_array = new Object[m_initialCapacity + 1];
		}
		size = 0;
	}

	/**
	 * Returns the comparator used to determine the precedence order
	 * of the elements in this queue.
	 * @return the comparator used to determine the precedence order,
	 *  or null if this queue orders its elements according to their
	 *  natural ordering.
	 */
	public Comparator<? super E> comparator() {
		return comparator;
	}

	@Override
	public Iterator<E> iterator() {
		return new PQIterator();
	}

	/**
	 * Inserts the given object into this queue. If the queue is 
	 * full, then increase the queue capacity.
	 * @param object new object to be added to this priority queue.
	 * @throws ClassCastException if the given object does not implement
	 *   the Comparable interface.
	 * @throws NullPointerException if the given object is null.
	 */
	public boolean offer(E object) {
		// Null is rejected before modCount changes, so a failed offer leaves the queue and live
		// iterators untouched.
		if (object == null) {
			throw new NullPointerException();
		}

		modCount++;

		// Growing comes first so that slot size+1 exists. For example, with length 12 and 11
		// elements the array becomes 24 long before the 12th is stored.
		checkIncreaseCapacity();

		size++;
		m_array[size] = object;

		percolateUp(size);
		return true;
	}

	public E peek() {
		if (size > 0) {
			return (E) m_array[1];
		}
		return null;
	}

	public E poll() {
		if (size == 0) {
			return null;
		}

		modCount++;

		Object root = m_array[1];

		// With a single element there is nothing to reorder, so the root slot is just cleared.
		if (size == 1) {
			m_array[1] = null;
			size = 0;
			return (E) root;
		}

		// Moving the last element to the root keeps the tree complete, and percolateDown then
		// sinks it. Shrinking before that is harmless because the copy keeps slots 1..size.
		m_array[1] = m_array[size];
		m_array[size] = null;
		size--;

		checkDecreaseCapacity();

		percolateDown(1);

		return (E) root;
	}

	/**
	 * Removes a single occurrence of the given object from the queue.
	 * @return true if an element was removed.
	 */
	public boolean remove(Object acceptableObject) {
		if (acceptableObject == null) {
			return false;
		}

		// indexOf matches with equals and returns -1 when absent, so only positions from 1 up are
		// deleted.
		int position = indexOf(acceptableObject);

		if (position >= 1) {
			delete(position);
			return true;
		}

		return false;

	}

	/**
	 * Returns the number of elements currently contained in this queue. 	
	 * @return number of elements currently contained in this queue.
	 */
	public int size() {
		return size;
	}

	/**
	 * Private method to reorganize the heap by bubbling up. Use 
	 * lessThan to determine if swap is necessary or not 
	 * @param startIndex index to start reorganization.
	 */
	private void percolateUp(int startIndex) {
		// Holds the value aside and shifts each greater parent down one level, then writes the
		// value once into the final hole. Inserting 1 into [2,5,3] at slot 4 moves 5 to slot 4 and
		// 2 to slot 2, then stores 1 at slot 1.
		Object replacementValue = m_array[startIndex];
		int parentIndex;
		int index;

		for (index = startIndex; ((index > 1) && 
				(lessThan(replacementValue, m_array[parentIndex = index >> 1]))); 
				index = parentIndex) {
			m_array[index] = m_array[parentIndex];
		}
		m_array[index] = replacementValue;
	}

	/**
	 * Private method to reorganize the heap by bubbling down. Use 
	 * lessThan to determine if swap is necessary or not 
	 * @param startIndex index to start reorganization.
	 */
	private void percolateDown(int startIndex) {
		int topChild;
		int index;
		// Slots above size>>1 have no children; with size 7 only slots 1..3 are internal.
		int maxPosition = size >> 1;
		Object value = m_array[startIndex];

		for (index = startIndex; index <= maxPosition; index = topChild) {
			// When topChild equals size there is no right child, so topChild+1 is never read.
			// Otherwise the smaller of the two children is chosen.
			if (((topChild = index << 1) != size) &&
					(lessThan(m_array[topChild + 1], m_array[topChild]))) {
				topChild++;
			}

			// A child equal to the value does not move up, so the loop stops at the first child
			// that is not strictly smaller.
			if (lessThan(m_array[topChild], value)) {
				m_array[index] = m_array[topChild];
			} else {
				break;
			}
		}
		m_array[index] = value;

	}

	/**
	 * Double the size of the queue if necessary and don't limit 
	 * the size of the queue of course.
	 */
	private void checkIncreaseCapacity() {
		// The array is full when every slot but slot 0 is used, and the copy carries slots
		// 1..size.
		if (size == m_array.length - 1) {
			Object[] oldArray = m_array;
			m_array = new Object[m_array.length << 1];
			System.arraycopy(oldArray, 1, m_array, 1, size);
		}
	}

	/**
	 * Cut the queue size in half if necessary without going lower 
	 * than the initial capacity.
	 */
	private void checkDecreaseCapacity() {
		// Shrinks only below a quarter use, which leaves room to grow before the next doubling.
		// The clamp acts when the length is not a doubling of m_initialCapacity + 1. For example,
		// after readObject sets it to 11, a 20-long array holding 4 elements would halve to 10,
		// which is raised to 12.
		if (size < m_array.length >> 2 && m_array.length > m_initialCapacity + 1) {
			int newSize = m_array.length >> 1;
			if (newSize <= m_initialCapacity) {
				newSize = m_initialCapacity + 1;
			}

			Object[] oldArray = m_array;
			m_array = new Object[newSize];
			System.arraycopy(oldArray, 1, m_array, 1, size);
		}
	}

	/**
	 * Delete the element at the given index from the queue 
	 * @param index the index of the element to delete 
	 */
	private void delete(int index) {
		modCount++;

		// As in poll, the last element fills the gap. This happens before shrinking, so the copy
		// covers exactly slots 1..size.
		m_array[index] = m_array[size];
		m_array[size] = null;
		size--;

		checkDecreaseCapacity();

		// If the removed slot was the last one, nothing moved into it. A single remaining element
		// is already ordered.
		if ((index > size) || (size == 1)) {
			return;
		}

		// The moved element may be smaller than its new parent, which calls for sifting up, or
		// larger than its children, which calls for sifting down; it is never both.
		if ((index > 1) && (lessThan(m_array[index], m_array[index >> 1]))) {
			percolateUp(index);
		} else {
			percolateDown(index);
		}
	}

	/**
	 * Returns the position of this object within the queue array, 
	 * or an invalid index if not found.
	 * @return position of the given object within queue, or -1 if not found.
	 */
	private int indexOf(Object object) {
		if (object == null) {
			return -1;
		}
		
		for (int i = 1; i <= size; ++i) {
			if (object.equals(m_array[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns true if x is less than y
	 */
	private boolean lessThan(Object x, @SuppressWarnings("unchecked") Object y) {
		if (comparator != null) {
			if (comparator.compare((E) x, (E) y) < 0) {
				return true;
			}
		} else {
			// Without a comparator the cast throws ClassCastException for elements that are not
			// Comparable. In offer that first happens when a second element is added, because a
			// lone element is never compared.
			if (((Comparable) x).compareTo(y) < 0) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Initialize the queue 10% greater than the size of the collection. 
	 */
	@SuppressWarnings("unchecked")
	private void initializeFromCollection(Collection<? extends E> collection) {
		
		//determine initial capacity for heap;
		int collectionSize =  collection.size();
		if (collectionSize == 0) {
			m_initialCapacity = 1;
		} else {
			// Integer arithmetic: 20 elements give 22 (array length 23), and 5 give 5, since
			// 550/100 truncates. The result is never below the count, so the loop below needs no
			// growth.
			m_initialCapacity = (collectionSize * 110) / 100;
		}

		m_array = new Object[m_initialCapacity + 1];
		size = 0;
		Iterator<? extends E> iterator = collection.iterator();

		E nextE;

		while (iterator.hasNext()) {
			size++;
			nextE = iterator.next();
			m_array[size] = nextE;
			// The heap is built by repeated insertion, sifting up each element as it is appended.
			percolateUp(size);
		}
	}

	/**
	 * Initialize the queue 10% greater than the size of the priority queue.
	 * The array is copied directly. 
	 */
	private void initializeFromPriorityQueue(PriorityQueue<? extends E> priorityQueue) {
		comparator = (Comparator<? super E>) priorityQueue.comparator();
		int newSize = priorityQueue.size;

		if (newSize == 0) {
			m_initialCapacity = 1;
		} else {
			m_initialCapacity = (newSize * 110) / 100;
		}

		m_array = new Object[m_initialCapacity + 1];

		// The source is heap-ordered under the same comparator, so slots 1..size copy across
		// without reordering.
		System.arraycopy(priorityQueue.m_array, 1, m_array, 1, newSize);
		size = newSize;

	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// The length comes from writeObject, while size comes from defaultReadObject because that
		// field is not transient.
		int arraySize = stream.readInt();

		if (arraySize < 0) {
			throw new IOException();
		}
		m_array = new Object[arraySize];
		for (int i = 1; i <= size; i++) {
			m_array[i] = stream.readObject();
		}
		m_initialCapacity = DEFAULT_SIZE;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		// Only slots 1..size are written, in array order, so the heap layout is the same after
		// reading.
		stream.writeInt(m_array.length);
		for (int i = 1; i <= size; i++) {
			stream.writeObject(m_array[i]);
		}

	}

	/**
	 * Walks the array in slot order, so elements do not come out in priority order. forgetMeNot
	 * holds elements that remove() would otherwise make it skip, and they are returned after the
	 * array, last added first.
	 */
	private class PQIterator implements Iterator<E> {
		private int cursor;

		private boolean lastElementValid = false;

		private long localVersion;

		private ArrayList<E> forgetMeNot;

		private E lastForgotten;

		public PQIterator() {
			cursor = 1;
			localVersion = modCount;
		}

		public boolean hasNext() {
			if (cursor <= size) {
				return true;
			}
			return forgetMeNot != null && !forgetMeNot.isEmpty();
		}

		@SuppressWarnings("unchecked")
		public E next() {
			checkForComodification();

			if (cursor > size) {
				if (forgetMeNot == null || forgetMeNot.isEmpty()) {
					throw new NoSuchElementException();
				}
				// An element from forgetMeNot has no known slot, so remove() must search for it by
				// identity.
				lastForgotten = forgetMeNot.remove(forgetMeNot.size() - 1);
				lastElementValid = true;
				return lastForgotten;
			}

			lastForgotten = null;
			lastElementValid = true;
			return (E) m_array[cursor++];
		}

		public void remove() {
			checkForComodification();

			// cursor <= 1 means next() has not yet returned an array element.
			if (!lastElementValid || cursor <= 1) {
				throw new IllegalStateException();
			}

			if (lastForgotten != null) {
				for (int i = 1; i <= size; i++) {
					if (m_array[i] == lastForgotten) {
						delete(i);
						break;
					}
				}
				lastForgotten = null;
			} else {
				// After the decrement, cursor names the slot just returned, which delete refills
				// with the former last element. If that element stays there, it is visited next.
				// If it sinks, the child that rose into the slot is not greater, so it is visited
				// next. If it rises, the parent that came down into the slot was already returned:
				// the cursor skips past it, and the moved element, now behind the cursor, is kept
				// in forgetMeNot.
				cursor--;
				Object moved = m_array[size];
				delete(cursor);
				if (cursor <= size && lessThan(moved, m_array[cursor])) {
					if (forgetMeNot == null) {
						forgetMeNot = new ArrayList<E>();
					}
					forgetMeNot.add((E) moved);
					cursor++;
				}
			}
			lastElementValid = false;
			// delete incremented modCount, so the iterator resyncs to avoid failing on its own
			// change.
			localVersion = modCount;
		}

		private void checkForComodification() {
			if (modCount != localVersion) {
				throw new ConcurrentModificationException();
			}
		}
	}

}
