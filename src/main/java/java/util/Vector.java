package java.util;

import java.io.Serializable;
import java.lang.reflect.Array;

/**
 * The <tt>Vector</tt> class implements a growable array of objects. Like an
 * array, it contains components that can be accessed using an integer index.
 * However, the size of a <tt>Vector</tt> can grow or shrink as needed to
 * accommodate adding and removing items after the <tt>Vector</tt> has been
 * created.
 * 
 * <p>
 * Each vector tries to optimize storage management by maintaining a
 * <tt>capacity</tt> and a <tt>capacityIncrement</tt>. The <tt>capacity</tt> is
 * always at least as large as the vector size; it is usually larger because as
 * components are added to the vector, the vector's storage increases in chunks
 * the size of <tt>capacityIncrement</tt>. An application can increase the
 * capacity of a vector before inserting a large number of components; this
 * reduces the amount of incremental reallocation.
 */
public class Vector<E> extends AbstractList<E> implements List<E>,
		RandomAccess, Cloneable, Serializable {

	/**
	 * The buffer containing this vector's elements only referenced from this
	 * vector and subclasses.
	 */
	protected Object[] elementData;

	/**
	 * buffer内含资源中元素的实际数量 只能被本Vector和派生类所引用
	 * 
	 * @serial
	 */
	protected int elementCount;

	/**
	 * The buffer can automatically grow. This value determines the amount of
	 * extra space allocated when the buffer grows. If zero, the buffer doubles
	 * its size when it grows. . Used only within this vector and subclasses.
	 */
	protected int capacityIncrement;

	private static final long serialVersionUID = -2767605614048989439L;

	/**
	 * Constructs a vector with an initial buffer size of <tt>initialCapacity</tt> 
	 * and a capacity increment of <tt>capacityIncrement</tt>
	 * (allow the buffer to automatically grow).
	 * A capacity increment value of <tt>0</tt> makes the buffer double in size 
	 * if it needs to grow.
	 * Or throws <tt>IllegalArgumentException</tt> if the specified initial capacity is negative.
	 * 
	 * @param initialCapacity
	 * 		   Size of the buffer to create. 
	 * @param capacityIncrement
	 * 		   The amount by which the buffer will grow in size.
	 */
	public Vector(int initialCapacity, int capacityIncrement) {
		if (0 > initialCapacity) {
			throw new IllegalArgumentException("Illegal Capacity: "
					+ initialCapacity);
		}
		elementData = new Object[initialCapacity];
		this.capacityIncrement = capacityIncrement;
	}

	/**
	 * Constructs a vector with an initial buffer size of <tt>initialCapacity</tt> 
	 * and a capacity increment of zero (allow the buffer to automatically grow).
	 * 
	 * @param initialCapacity
	 * 		   Size of the buffer to create. 
	 */
	public Vector(int initialCapacity) {
		this(initialCapacity, 0);
	}

	/**
	 * Constructs a vector with an initial buffer size of <tt>10</tt> and a
	 * capacity increment of zero (allow the buffer to automatically grow).
	 */
	public Vector() {
		this(10, 0);
	}

	/**
	 * Constructs a vector containing the elements of the specified collection
	 * 
	 * @param c
	 *            the collection whose elements are to be placed into this
	 *            vector.
	 * @throws NullPointerException
	 *             if the specified collection is null.
	 */
	public Vector(Collection<? extends E> c) {
		// Starts with about 10% spare room: 20 elements give capacity 22, while 5 give 5 because
		// the division truncates. toArray fills this array when it is large enough and otherwise
		// returns a new one, which then becomes the buffer.
		this((c.size() * 110) / 100);
		elementData = c.toArray(elementData);
		elementCount = c.size();
	}

	/**
	 * Copies the components of this vector into the specified array. The item
	 * at index <tt>k</tt> in this vector is copied into component <tt>k</tt>
	 * of <tt>anArray</tt>.
	 * 
	 * @param anArray
	 *            the array into which the components is to be copied.
	 * @throws NullPointerException
	 *             if the specified array is null.
	 */
	public synchronized void copyInto(Object[] anArray) {
        // arraycopy throws if anArray is shorter than the size or cannot hold an element's type.
        System.arraycopy(elementData, 0, anArray, 0, elementCount);
	}

	/**
	 * Trims the buffer capacity of this vector to be the vector's current size.
	 */
	public synchronized void trimToSize() {
		// modCount changes even when the buffer already fits.
		++modCount;
		if (elementCount < elementData.length) {
			Object[] nval = elementData;
			elementData = new Object[elementCount];
            System.arraycopy(nval, 0, elementData, 0, elementCount);
		}
	}

	/**
	 * Increases the capacity of this vector, if necessary, to ensure that it
	 * can hold at least mincap components.
	 * 
	 * @param mincap
	 *            the minimum capacity desired.
	 */
	public synchronized void ensureCapacity(int mincap) {
		// modCount changes even when no growth is needed.
		++modCount;

		// Doubles when capacityIncrement is zero or negative, else adds it, but never goes below
		// mincap. With length 10 and mincap 11 this gives 20, or 13 with an increment of 3, and
		// mincap 30 gives 30. The mincap floor also covers a zero-length buffer, where doubling
		// stays 0, and a doubling that overflows to a negative value.
		if (elementData.length < mincap) {
			int curcap = capacityIncrement <= 0 ? (elementData.length * 2)
					: (elementData.length + capacityIncrement);
			if (curcap < mincap) {
				curcap = mincap;
			}
			Object[] nval = elementData;
			elementData = new Object[curcap];
            System.arraycopy(nval, 0, elementData, 0, elementCount);
		}
	}

	/**
	 * Sets the size of this vector.
	 * 
	 * @param size
	 *            the new size of this vector.
	 * @throws ArrayIndexOutOfBoundsException
	 *             if new size is negative.
	 */
	public synchronized void setSize(int size) {
		if (0 > size) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Growing pads with nulls; shrinking nulls the dropped slots so they hold no references.
		if (elementCount < size) {
			ensureCapacity(size);
			for (int i = elementCount; i < size; ++i) {
				elementData[elementCount++] = null;
			}
		} else if (elementCount > size) {
			++modCount;
			while (elementCount > size) {
				elementData[--elementCount] = null;
			}
		} else {
			++modCount;
		}
	}

	/**
	 * Returns the current capacity of this vector.
	 * 
	 * @return the current capacity of this vector.
	 */
	public int capacity() {
		return elementData.length;
	}

	/**
	 * Returns the number of components in this vector.
	 * 
	 * @return the number of components in this vector.
	 */
	public int size() {
		return elementCount;
	}

	/**
	 * Returns <tt>true</tt> if this vector has no components.
	 * 
	 * @return <tt>true</tt> if this vector has no components.; <tt>false</tt>
	 *         otherwise.
	 */
	public boolean isEmpty() {
		if (elementCount == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns an enumeration of the components of this vector. The returned
	 * <tt>Enumeration</tt> object will generate all items in this vector.
	 * The first item generated is the item at index <tt>0</tt>, then
	 * the item at index <tt>1</tt>, and so on.
	 * 
	 * @return an enumeration of the components of this vector.
	 * @see Iterator
	 */
	public Enumeration<E> elements() {
		return new VecEnum(this);
	}

	/**
	 * Returns <tt>true</tt> if this vector contains the specified element. 
	 * 
	 * @param obj
	 *            item whose presence in this vector is to be tested. 
	 * @return <tt>true</tt> if this vector contains the specified element;
	 *         <tt>false</tt> otherwise.
	 */
	public boolean contains(Object obj) {
		if (indexOf(obj, 0) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the index of the first occurrence of the specified object in
	 * this vector.
	 * A <tt>null</tt> object matches <tt>null</tt> elements.
	 * 
	 * @param obj
	 *            the desired component. 
	 * @return the index of the first occurrence of the specified object in this
	 *         vector; return <tt>-1</tt> if the object is not found.
	 * @see equals
	 */
	public int indexOf(Object obj) {
		return indexOf(obj, 0);
	}

	/**
	 * Returns the index of the first occurrence of the specified object in this
	 * vector, searching forwards from <tt>index</tt>
	 * A <tt>null</tt> object matches <tt>null</tt> elements.
	 * 
	 * @param obj
	 *            the desired component. 
	 * @param index
	 *            the index to start searching from. <p>
	 *
	 * @return the index of the first occurrence of the specified object in this
	 *         vector at position <tt>index</tt> or later in the vector;
	 *         return <tt>-1</tt> if the object is not found.
	 * @see equals
	 */
	public synchronized int indexOf(Object obj, int index) {
		if (obj == null) {
			for (int i = index; i < elementCount; ++i) {
				if (elementData[i] == null) {
					return i;
				}
			}
			return -1;
		}
		for (int i = index; i < elementCount; ++i) {
			if (obj.equals(elementData[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the last occurrence of the specified object in this
	 * vector. 
	 * A <tt>null</tt> object matches <tt>null</tt> elements.
	 * 
	 * @param obj
	 *            the desired component. 
	 * @return the index of the last occurrence of the specified object in this
	 *         vector; <tt>-1</tt> if the object is not found.
	 * @see equals
	 */
	public int lastIndexOf(Object obj) {
		// An empty vector returns -1 here, before the bounds check in lastIndexOf(Object, int).
		if (elementCount == 0) {
			return -1;
		}
		return lastIndexOf(obj, elementCount - 1);
	}

	/**
	 * Returns the index of the last occurrence of the specified object in this
	 * vector, searching backwards from <tt>index</tt>.
	 * A <tt>null</tt> object matches <tt>null</tt> elements.
	 * 
	 * @param obj
	 *            the desired component.
	 * @param index
	 *            the index to start searching from. <p>
	 *
	 * @return the index of the last occurrence of the specified object in this
	 *         vector at position <tt>index</tt> or earlier in the vector;
	 *         return <tt>-1</tt> if the object is not found.<p>
	 * 
	 * @exception IndexOutOfBoundsException if index is greater than or equal to the current 
	 *                                      size of this vector.
	 * @see equals
	 */
	public synchronized int lastIndexOf(Object obj, int index) {
		// A negative index passes this check and returns -1, since the loop body never runs.
		if (elementCount - 1 < index) {
			throw new IndexOutOfBoundsException(index + " >= " + elementCount);
		}
		if (obj == null) {
			for (int i = index; i >= 0; --i) {
				if (elementData[i] == null) {
					return i;
				}
			}
			return -1;
		}
		for (int i = index; i >= 0; --i) {
			if (obj.equals(elementData[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the component at the specified index.
	 * 
	 * @param index
	 *            an index into this vector.
	 * @return the component at the specified index.
	 * @exception ArrayIndexOutOfBoundsException if the <tt>index</tt> is negative or not less
	 *                                          than the size of this vector.
	 */
	public synchronized E elementAt(int index) {
		// Only the upper bound is checked; a negative index still fails with
		// ArrayIndexOutOfBoundsException from the array access.
		if (index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: "
					+ index);
		}
		return (E) elementData[index];
	}

	/**
	 * Returns the first component (the item at index <tt>0</tt>) of this vector. 
	 * 
	 * @return the first component of this vector.
	 * @exception NoSuchElementException if this vector has no components.
	 */
	public synchronized E firstElement() {
		if (elementCount == 0) {
			throw new NoSuchElementException();
		}
		return (E) elementData[0];
	}

	/**
	 * Returns the last component of the vector.
	 * 
	 * @return the last component of the vector.
	 * @exception NoSuchElementException if this vector is empty.
	 */
	public synchronized E lastElement() {
		if (elementCount == 0) {
			throw new NoSuchElementException();
		}
		return (E) elementData[elementCount - 1];
	}

	/**
	 * Sets the component at the specified <tt>index</tt> to be the specified
	 * object. The previous component at that position is discarded.<p>
	 * 
	 * The index must be a value greater than or equal to <tt>0</tt> 
	 * and less than the current size of the vector.
	 * 
	 * @param obj
	 *            what the component is to be set to.
	 * @param index
	 *            the specified position index. 
	 * @exception ArrayIndexOutOfBoundsException  if the <tt>index</tt> is 
	 *                                           negative or not less than the size of this vector.
	 */
	public synchronized void setElementAt(E obj, int index) {
		if (index < 0 || index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: " + index);
		}
		elementData[index] = obj;
	}

	public synchronized void removeElementAt(int index) {
		if (index < 0 || index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: " + index);
		}
		++modCount;
        // Shifts the tail left by one, then clears the freed last slot so it keeps no stale
        // reference.
        System.arraycopy(elementData, index + 1, elementData, index, elementCount - index - 1);
		elementData[--elementCount] = null;
	}

	public synchronized void insertElementAt(E obj, int index) {
		// An index equal to the size is allowed and appends.
		if (index > elementCount) {
			throw new ArrayIndexOutOfBoundsException(index + " > "
					+ elementCount);
		}
		// Capacity must grow first, because the shift needs one more slot.
		ensureCapacity(elementCount + 1);
        System.arraycopy(elementData, index, elementData, index + 1, elementCount - index);
		elementData[index] = obj;
		++elementCount;
	}

	/**
	 * Adds the specified component to the end of this vector, increasing its
	 * size by one. The capacity of this vector is increased if its size becomes
	 * greater than its capacity.
	 * 
	 * @param obj
	 *            the component to be added.
	 */
	public synchronized void addElement(E obj) {
		ensureCapacity(elementCount + 1);
		elementData[elementCount++] = obj;
	}

	public synchronized boolean removeElement(Object obj) {
		int i = indexOf(obj);
		if (i == -1) {
			return false;
		}
		removeElementAt(i);
		return true;
	}

	/**
	 * Removes all components from this vector and sets its size to zero.
	 */
	public synchronized void removeAllElements() {
		++modCount;
		while (elementCount > 0) {
			// Slots are nulled but the capacity stays the same.
			elementData[--elementCount] = null;
		}
	}

	/**
	 * Returns a clone of this vector. The copy will contain a reference to a
	 * clone of the internal data array, not a reference to the original
	 * internal data array of this <tt>Vector</tt> object.
	 * 
	 * @return a clone of this vector.
	 */
	public synchronized Object clone() {
		Vector obj = null;
		Object[] nval;
		try {
			obj = (Vector) super.clone();
		} catch (Exception localException) {
			throw new InternalError();
		}
		// The clone's buffer is sized to the element count, so its capacity equals its size; the
		// elements themselves are shared.
		nval = new Object[elementCount];
        System.arraycopy(elementData, 0, nval, 0, elementCount);
		obj.elementData = nval;
		return obj;
	}

	/**
	 * Returns a string representation of this vector.
	 * 
	 * @return a string representation of this vector.
	 */
	public synchronized String toString() {
		StringBuffer result = new StringBuffer();

		result.append('[');
		if (elementCount != 0) {
			result.append(elementData[0]);
			for (int i = 1; i < elementCount; ++i) {
				result.append(", ").append(elementData[i]);
			}
		}
		result.append(']');
		return result.toString();
	}

	public synchronized Object[] toArray() {
		Object[] nval = new Object[elementCount];
        System.arraycopy(elementData, 0, nval, 0, elementCount);
		return nval;
	}

	public synchronized <T> T[] toArray(T[] a) {
		if (a.length < elementCount) {
			a = (T[]) Array.newInstance(a.getClass().getComponentType(),
					elementCount);
		}
        System.arraycopy(elementData, 0, a, 0, elementCount);
		// As the Collection.toArray contract requires, a longer array gets a null just after the
		// last element.
		if (a.length > elementCount) {
			a[elementCount] = null;
		}
		return a;
	}

	public synchronized E get(int index) {
		return elementAt(index);
	}

	/**
	 * Replaces the element at the specified position in this vector with the specified element.
	 * Or Throw <tt>ArrayIndexOutOfBoundsException</tt> 
	 * - if the index is out of range (<tt>index < 0 || index >= size()</tt>).
	 * 
	 * @param index
	 *            index of element to replace. 
	 * @param obj
	 *            element to be stored at the specified position.
	 * @return the element previously at the specified position.
	 */
	public synchronized E set(int index, E obj) {
		// As in elementAt, a negative index fails at the array access.
		if (index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: "
					+ index);
		}
		Object old = elementData[index];
		elementData[index] = obj;
		return (E) old;
	}

	public synchronized boolean add(E o) {
		addElement(o);
		return true;
	}

	public boolean remove(Object o) {
		return removeElement(o);
	}

	public void add(int index, E element) {
		insertElementAt(element, index);
	}

	public synchronized E remove(int index) {
		// As in elementAt, a negative index fails at the array access.
		if (index >= elementCount) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: "+ index);
		}

		++modCount;
		Object oldValue = elementData[index];
        System.arraycopy(elementData, index + 1, elementData, index, elementCount - index - 1);
		elementData[--elementCount] = null;
		return (E) oldValue;
	}

	public void clear() {
		removeAllElements();
	}

	public synchronized boolean containsAll(Collection<?> c) {
		Iterator e = c.iterator();
		while (e.hasNext()) {
			if (indexOf(e.next()) == -1) {
				return false;
			}
		}
		return true;
	}

	public synchronized boolean addAll(Collection<? extends E> c) {
		return addAll(elementCount, c);
	}

	public synchronized boolean removeAll(Collection<?> c) {
		// Removes in runs. j marks the start of a run of matching elements, and the first
		// non-matching element closes the run with one removeRange. i is then reset to j because
		// that element has moved down to j, and the loop's ++i steps past it. E.g. [a, b, x, c]
		// with c = {a, b}: the run 0..1 is removed at i = 2, leaving [x, c], and scanning resumes
		// at index 1.
		int i = -1;
		int j = -1;
		boolean result = false;

		// modCount changes even when nothing is removed.
		++modCount;
		for (i = 0; i < elementCount; ++i) {
			if (c.contains(elementData[i])) {
				if (j == -1) {
					j = i;
				}
			} else if (j != -1) {
				result = true;
				removeRange(j, i);
				i = j;
				j = -1;
			}
		}
		// A run still open here reaches the last element, and i equals elementCount.
		if (j != -1) {
			result = true;
			removeRange(j, i);
		}
		return result;
	}

	/**
	 * Same run scheme as removeAll, with the membership test inverted.
	 */
	public synchronized boolean retainAll(Collection<?> c) {
		int i = -1;
		int j = -1;
		boolean result = false;

		++modCount;
		for (i = 0; i < elementCount; ++i) {
			if (!c.contains(elementData[i])) {
				if (j == -1) {
					j = i;
				}
			} else if (j != -1) {
				result = true;
				removeRange(j, i);
				i = j;
				j = -1;
			}
		}
		if (j != -1) {
			result = true;
			removeRange(j, i);
		}
		return result;
	}

	public synchronized boolean addAll(int index, Collection<? extends E> c) {
		if (index < 0 || index > elementCount) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range: "
					+ index);
		}
		int numNew = c.size();
		// Capacity and modCount may change even when c is empty.
		ensureCapacity(elementCount + numNew);
		if (0 == numNew) {
			return false;
		}
		// Opens a gap of numNew slots at index by shifting the tail right. Inserting 2 elements at
		// index 1 into [a, b, c] moves b and c to 3 and 4. The copy loop relies on c's iterator
		// yielding exactly c.size() elements.
		if (elementCount != index) {
            System.arraycopy(elementData, index, elementData, index + numNew, elementCount - index);
		}
		Iterator e = c.iterator();
		while (e.hasNext()) {
			elementData[index++] = e.next();
		}
		elementCount += numNew;
		return true;
	}

	public synchronized boolean equals(Object o) {
		// Synchronized so AbstractList's element-by-element comparison runs under this vector's
		// lock.
		return super.equals(o);
	}

	public synchronized int hashCode() {
		// Matches List.hashCode, where a null element adds 0. E.g. [1, 2] of Integers gives (31 +
		// 1) * 31 + 2 = 994.
		int hc = 1;
		int i = 0;
		for (i = 0; i < elementCount; ++i) {
			hc *= 31;
			if (elementData[i] != null) {
				hc += elementData[i].hashCode();
			}
		}
		return hc;
	}

	public List<E> subList(int fromIndex, int toIndex) {
		return Collections.synchronizedList(new HelpList(fromIndex, toIndex,
				this));
	}

	protected void removeRange(int fromIndex, int toIndex) {
		if (toIndex < 0 || fromIndex < 0 || toIndex > elementCount) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (fromIndex > elementCount || fromIndex > toIndex) {
			throw new ArrayIndexOutOfBoundsException("-1");
		}

		++modCount;
		// Shifts the tail from toIndex down to fromIndex, then nulls the vacated slots at the end.
		// An empty range changes only modCount.
		if (toIndex > fromIndex) {
            System.arraycopy(elementData, toIndex, elementData, fromIndex, elementCount - toIndex);

			int newSize = elementCount - (toIndex - fromIndex);

			while (elementCount > newSize) {
				elementData[--elementCount] = null;
			}
		}
	}

	/**
	 * Reads the live vector by index, with no snapshot and no modCount check. Elements added
	 * meanwhile are returned, and removals shift what comes next.
	 */
	private final static class VecEnum<E> implements Enumeration<E> {
		private Vector vec = null;

		private int _index = 0;

		public VecEnum(Vector v) {
			this.vec = v;
		}

		public boolean hasMoreElements() {
			if (this._index < this.vec.elementCount) {
				return true;
			}
			return false;
		}

		public E nextElement() {
			// The bound is checked again under the vector's lock, so a vector that shrank after
			// hasMoreElements gives NoSuchElementException instead of a stale slot.
			synchronized (this.vec) {
				if (this._index >= this.vec.elementCount) {
					throw new NoSuchElementException();
				}
				return (E) this.vec.elementData[(this._index++)];
			}
		}
	}
}
