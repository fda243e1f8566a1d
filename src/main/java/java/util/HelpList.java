package java.util;

/** This class is used to make the List returned by the subList() method of
 *  an AbstractList(or descendant).  This class allows the original list to be
 *  changed. When this sublist is changed, the original list is also changed.
 *  This class is not used directly but only used when subList() is called
 *  on an AbstractList.
 *
 *  @see AbstractList#subList(int,int)
 */
class HelpList<E> extends AbstractList<E> {
    /**
     * View index i maps to list index start + i. For example, subList(2, 5) gives start 2 and size
     * 3, and get(0) reads list.get(2).
     */
    private int size;
    private int start;
    private AbstractList<E> list;

    /** Create a new HelpList. All methods call the equivalent method of the
     *  wrapped AbstractList. This class is only used as wrapper around list,
     *  never directly.
     */
    public HelpList(int fromIndex, int toIndex, AbstractList<E> l) {
        // fromIndex > toIndex is reported as IllegalArgumentException before any range check.
        if (fromIndex > toIndex)
            throw new IllegalArgumentException
                    ("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
        if (fromIndex < 0 || fromIndex > l.size())
            throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
        if (toIndex < 0 || toIndex > l.size())
            throw new IndexOutOfBoundsException("toIndex = " +toIndex);
        start = fromIndex;
        size = toIndex - fromIndex;
        list = l;
        // Mirrors the backing list's count. A change made to list other than through this view
        // makes the counts differ, and the next call throws ConcurrentModificationException.
        modCount = list.modCount;     
    }

    /** returns the size of the list
     *  @return the size of the list
     */  
    public int size() {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        return size;
    }

    /** inserts a new element into the list
     *  @param index the position where the new element will be inserted
     *  @param obj the new object that will be inserted 
     */
    public void add(int index, E obj) {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);
        list.add(index+start, obj);
        size++;
        // The view adopts the backing count only if this insertion alone moved it by one, say from
        // 5 to 6. Otherwise the mismatch stays and the next call throws.
        if (list.modCount - modCount == 1)
            modCount++;
    }

    /** appends a new element to the list
     *  @param obj the new object that will be appended
     */
    public boolean add(E obj) {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        // Appends at the end of the view, which is start + size in list, not at the end of list.
        list.add(size+start, obj);
        size++;
        if (list.modCount - modCount == 1)
            modCount++;
        return true;
    }

    /** inserts a collection of new elements in the list
     *  @param index the position where the first new element will be inserted
     *  @param collection the new collection added with the first element of the
     *  list
     */
    public boolean addAll(int index, Collection<? extends E> collection) {
        // An empty collection returns false before the modification check.
        if (collection.size() == 0)
            return false;
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);
        Iterator<? extends E> it = collection.iterator();
        while (it.hasNext()) {
            // Advancing the insert index keeps the collection's order.
            list.add(start+index,it.next());
            index++;
        }
        size += collection.size();
        // The count is adopted only if list moved by exactly one per element inserted.
        if (list.modCount - modCount == collection.size())
            modCount += collection.size();
        return true;
    }

    /** removes the list contents
     */
    public void clear() {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        // Removing from the highest index down keeps the lower indexes of the range from shifting
        // under the loop.
        for (int index = start+size -1;index >= start;index--) {
            list.remove(index);
        }              
        if (list.modCount - modCount == size)
            modCount += size;
        size = 0;
    }
 
    /** returns the object at the given position
     *  @param index the position where the object is positioned. An exception
     *  is thrown when the index is to high or belonging to the range of the
     *  List
     *  @return the interesting object 
     */
    public E get(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        return list.get(index + start);
    }

    /** removes and returns the object on the given position 
     *  @param index the position of the object that must be deleted. When
     *  there is no object on this position or index is not in the range of
     *  the List an IndexOutOfBoundsException is thrown
     *  @return the removed object 
     */  
    public E remove(int index) {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);      
        Object old = list.remove(index+start);
        if (list.modCount - modCount == 1)
            modCount++;
        size--;
        return (E)old;
    }

    /** removes a range of elements in the list
     *  @param fromIndex the first index that is deleted
     *  @param toIndex the last index that is deleted + 1. When fromIndex or
     *  toIndex do not belong to the range of stored indexes an
     *  IndexOutOfBoundsException is thrown. When fromIndex > toIndex an
     *  IllegalArgumentException is thrown 
     */
    protected void removeRange(int fromIndex, int toIndex) {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        if (toIndex < fromIndex)
            throw new IllegalArgumentException();
        if (fromIndex < 0 || toIndex > size)
            throw new IndexOutOfBoundsException("from: " + fromIndex +" to: "+
                                                toIndex);
        // toIndex is exclusive, and removal goes downward. removeRange(1, 3) with start 2 removes
        // list indexes 4, then 3.
        for (int index = toIndex + start - 1;index >= fromIndex + start;index--) {
            list.remove(index);
        }       
        if (list.modCount - modCount == toIndex - fromIndex)
            modCount += (toIndex - fromIndex);
        size -= (toIndex - fromIndex);
    }

    /** replaces the element on the given position with a new one
     *  @param index the position of the element that must be replaced
     *  @param obj the new object that must be inserted
     *  @return the element that is replaced. When no element is at index
     *  position or index is not in the List range an
     *  IndexOutOfBoundsException is thrown
     */
    public E set(int index,E obj) {
        if (modCount != list.modCount)
            throw new ConcurrentModificationException();
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: "+index+",Size: "+size);
        Object old = list.get(index+start);
        list.set(index+start,obj);
        return (E)old;
    }

    /** creates wrapper around this list. Changes made through the returned
     *  list are reflected in this list and in the original list.
     *  @param fromIndex the first index in the list while used
     *  @param toIndex the last index in the list +1 that is use
     *  @return the wrapper list for the given range. When fromIndex is bigger
     *  then toIndex an IllegalArgumentException is thrown. When fromIndex or
     *  toIndex is lower then 0 or higher then size an
     *  IndexOutOfBoundsException is thrown
     */
    public List<E> subList(int fromIndex, int toIndex) {
        // A nested view wraps this view, so its changes pass through this view's offset and count
        // in turn.
        return new HelpList<E>(fromIndex,toIndex,this);
    }

    /** Gets a ListIterator starting from the given index. 
     *  @param index the index for the first object returned bye the next() 
     *  method.
     */ 
    public ListIterator<E> listIterator(int index) {
        if (index < 0 || index > size)
            throw new IndexOutOfBoundsException("Index: "+index+", Size: "+
                                                size);
        // Bounds are checked against this view's size before the inherited iterator is built.
        return super.listIterator(index);
    }
}
