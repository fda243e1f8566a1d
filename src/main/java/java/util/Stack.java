package java.util;

/**
 * The <code>Stack</code> class represents a last-in-first-out
 * (LIFO) stack of objects. It extends class <tt>Vector</tt> with five
 * operations that allow a vector to be treated as a stack. The usual
 * <tt>push</tt> and <tt>pop</tt> operations are provided, as well as a
 * method to <tt>peek</tt> at the top item on the stack, a method to test
 * for whether the stack is <tt>empty</tt>, and a method to <tt>search</tt>
 * the stack for an item and discover how far it is from the top.
 * <p>
 * When a stack is first created, it contains no items.
 *
 * @see     java.util.Vector
 */
public class Stack<E> extends Vector<E> {
    /**
     * Fixes the serialized form. Changing it makes previously written streams fail to deserialize.
     */
    private static final long serialVersionUID = 1224463164541339165L;

    /**
     * Pushes an item onto the top of this stack.
     * 
     * @param item the item to be pushed onto this stack.
     * @return the item argument.
     * @see java.util.Vector#addElement
     */
    public E push(E item) {
        addElement(item);
        // Returning the argument lets a push be used inside an expression.
        return item;
    }

    /**
     * Removes the object at the top of this stack and returns that object as the
     * value of this function.
     * 
     * @return The object at the top of this stack (the last item of the
     *         <tt>Vector</tt> object).
     * @throws EmptyStackException if this stack is empty.
     */
    public synchronized E pop() {
        E obj;
        // Size check, read and removal all happen under one lock hold. This keeps len - 1 the top
        // index between the steps, as long as other mutators lock this stack too.
        int len = size();

        if (len == 0) {
            throw new EmptyStackException();
        }
        obj = elementAt(len - 1);
        removeElementAt(len - 1);

        return obj;
    }

    /**
     * Looks at the object at the top of this stack without removing it from the stack.
     * 
     * @return the object at the top of this stack (the last item of the <tt>Vector</tt> object).
     * @throws EmptyStackException if this stack is empty.
     */
    public synchronized E peek() {
        int len = size();

        if (len == 0) {
            throw new EmptyStackException();
        }
        // The top of the stack is the last element of the vector.
        return elementAt(len - 1);
    }

    /**
     * Tests if this stack is empty.
     * 
     * @return <code>true</code> if and only if this stack contains no items; <code>false</code>
     *         otherwise.
     */
    public boolean empty() {
        if (size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the 1-based position where an object is on this stack. If the object <tt>o</tt> occurs
     * as an item in this stack, this method returns the distance from the top of the stack of the
     * occurrence nearest the top of the stack; the topmost item on the stack is considered to be at
     * distance <tt>1</tt>. The equals method is used to compare <tt>o</tt> to the items in this
     * stack.
     * 
     * @param o the desired object.
     * @return the 1-based position from the top of the stack where the object is located; the return
     *         value <code>-1</code> indicates that the object is not on the stack.
     */
    public synchronized int search(Object o) {
        // lastIndexOf finds the occurrence nearest the top.
        int i = lastIndexOf(o);

        // Converts an index to a distance from the top. With size 5, index 4 gives 1 and index 0
        // gives 5.
        return (i < 0 ? -1 : size() - i);
    }
}
