/*
 * Round-trips object graphs through ObjectOutputStream and ObjectInputStream and compares the
 * bytes with a stream a JDK wrote for the same Points. The nested classes cover plain fields,
 * custom writeObject/readObject hooks, validation callbacks, data a reader leaves unread, a field
 * the reader's class lacks, and readResolve. write and read convert one object to bytes and back,
 * and several tests change single bytes of the JDK stream to provoke errors. validations is a
 * static counter that every Checked instance increments.
 */
package serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.junit.jupiter.api.Test;

/** Object serialization on the stand-in: the library's ObjectOutputStream and ObjectInputStream. */
class ObjectStreamTest {

    /** No serialVersionUID: the stream carries the one computed from the class. */
    static class Point implements Serializable {
        int x;
        long y;
        String label;
        /**
         * A field of its own type lets two Points form a cycle.
         */
        Point next;
    }

    static class Tagged implements Serializable {
        private static final long serialVersionUID = 7L;
        /**
         * defaultWriteObject skips this transient field, so writeObject sends it afterwards and
         * readObject reads it in the same order, turning "t" into "t read".
         */
        transient String tag;
        Object[] items;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeUTF(tag);
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            tag = in.readUTF() + " read";
        }
    }

    /**
     * Never reset, so the validation test's counts assume it is the only code that reads Checked
     * objects.
     */
    static int validations;

    /** Registers a validation each time one is read. */
    static class Checked implements Serializable {
        Checked child;

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // One callback is registered per Checked read; the callbacks run after the outermost
            // readObject call finishes.
            in.registerValidation(() -> validations++, 0);
        }
    }

    /** What a plain JDK writes for two Points in a cycle (a: 1, 2, "a"; b: -3, 4, null). */
    static final String JDK_POINTS = "aced00057372002473657269616c697a6174696f6e2e4f626a65637453747265616d5465737424506f696e74ca4c6794"
        + "4170623b020004490001784a0001794c00056c6162656c7400124c6a6176612f6c616e672f537472696e673b4c00046e"
        + "6578747400264c73657269616c697a6174696f6e2f4f626a65637453747265616d5465737424506f696e743b78700000"
        + "00010000000000000002740001617371007e0000fffffffd00000000000000047071007e0003";

    static byte[] write(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        // Closing flushes buffered block data into bytes before they are taken.
        out.close();
        return bytes.toByteArray();
    }

    static Object read(byte[] b) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(new ByteArrayInputStream(b)).readObject();
    }

    static Point points() {
        Point a = new Point(), b = new Point();
        a.x = 1; a.y = 2; a.label = "a"; a.next = b;
        // b's label stays null, and a and b refer to each other.
        b.x = -3; b.y = 4; b.next = a;
        return a;
    }

    @Test
    void graphComesBackEqual() throws Exception {
        // The resource URL shows that ObjectOutputStream was loaded from a patch location.
        assertTrue(ObjectOutputStream.class.getResource("ObjectOutputStream.class").toString().contains("/patch/"));
        Point p = points();
        Tagged t = new Tagged();
        t.tag = "t";
        // p appears twice to test shared references; the non-ASCII character tests string
        // encoding; the arrays test primitive array forms.
        t.items = new Object[] { p, p, new int[] { 5, 6 }, "s\u4e16", new double[] { 0.5 } };
        Tagged back = (Tagged) read(write(t));
        assertEquals("t read", back.tag);
        Point q = (Point) back.items[0];
        // Both entries must be the same object, restored from one handle.
        assertSame(q, back.items[1]);
        assertSame(q, q.next.next);
        assertEquals("1 2 a -3 4 null", q.x + " " + q.y + " " + q.label + " " + q.next.x + " " + q.next.y + " " + q.next.label);
        assertArrayEquals(new int[] { 5, 6 }, (int[]) back.items[2]);
        assertEquals("s\u4e16", back.items[3]);
        assertArrayEquals(new double[] { 0.5 }, (double[]) back.items[4]);
    }

    static byte[] jdkPoints() {
        // Two hex digits make one byte, so the array is half the string's length.
        byte[] jdk = new byte[JDK_POINTS.length() / 2];
        for (int i = 0; i < jdk.length; i++)
            jdk[i] = (byte) Integer.parseInt(JDK_POINTS.substring(2 * i, 2 * i + 2), 16);
        return jdk;
    }

    @Test
    void streamIsTheJdksBothWays() throws Exception {
        byte[] jdk = jdkPoints();
        // The written bytes must match exactly: same descriptors, handles and computed
        // serialVersionUID.
        assertArrayEquals(jdk, write(points()));
        Point p = (Point) read(jdk);
        assertEquals("1 2 a -3 4", p.x + " " + p.y + " " + p.label + " " + p.next.x + " " + p.next.y);
        assertSame(p, p.next.next);
    }

    @Test
    void faultsAreReported() {
        Tagged t = new Tagged();
        t.tag = "t";
        t.items = new Object[] { new Object() };
        assertThrows(NotSerializableException.class, () -> write(t));
        byte[] otherUid = jdkPoints();
        otherUid[44]++; // first byte of the class's serialVersionUID
        // The stream's UID no longer matches the UID of the local class, so reading must fail.
        assertThrows(InvalidClassException.class, () -> read(otherUid));
        byte[] otherName = jdkPoints();
        otherName[43] = 'x'; // the class name now ends "$Poinx"
        // No class has the changed name, so resolving it must fail.
        assertThrows(ClassNotFoundException.class, () -> read(otherName));
    }

    @Test
    void validationsRunOnceAfterEachGraph() throws Exception {
        // The first graph holds two Checked objects, so the count is 2 after the first read and 3
        // after the single object of the second.
        Checked c = new Checked();
        c.child = new Checked();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(c);
        out.writeObject(new Checked());
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        in.readObject();
        assertEquals(2, validations);
        in.readObject();
        assertEquals(3, validations);
    }

    @Test
    void primitivesWrittenBeforeAResetAreKept() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The int is written before reset(), and it must still read back ahead of the object.
        out.writeInt(42);
        out.reset();
        out.writeObject("s");
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(42, in.readInt());
        assertEquals("s", in.readObject());
    }

    enum Colour { RED }

    /** Writes an enum and a long string after its fields; its readObject reads the fields only. */
    static class Extra implements Serializable {
        /**
         * Nothing in readObject reads these extra objects, so the input stream must skip them to
         * reach the next object.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(Colour.RED);
            // 70000 'z' characters exceed 65535, the limit of a short UTF string.
            out.writeObject(new String(new char[70000]).replace('\0', 'z'));
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
        }
    }

    static class Base implements Serializable {
        int b = 11;
    }

    static class Child extends Base {
        int c = 12;

        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            // This adds block data after Child's own fields.
            out.writeObject("block");
        }
    }

    static class Outer implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * extra holds a Child, which the reader's resolveClass refuses.
         */
        Object extra = new Child();
        /**
         * The same string is written again at top level, so it comes back through a handle.
         */
        String shared = "s";
    }

    /** Outer as a reader knows it: without the field extra. */
    static class OuterWithoutExtra implements Serializable {
        private static final long serialVersionUID = 1L;
        String shared;
    }

    @Test
    void dataTheReaderLeavesOrCannotResolveIsSkipped() throws Exception {
        Outer o = new Outer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new Extra());
        out.writeObject(o);
        out.writeObject(o.shared);
        out.close();
        // Child's class is refused, and Outer is mapped to OuterWithoutExtra, whose
        // serialVersionUID is also 1L but which lacks the field extra.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (desc.getName().endsWith("$Child"))
                    throw new ClassNotFoundException(desc.getName());
                return desc.getName().endsWith("$Outer") ? OuterWithoutExtra.class : super.resolveClass(desc);
            }
        };
        in.readObject();
        // extra's value, including its unresolvable Child, is read and discarded, and shared is
        // set.
        OuterWithoutExtra back = (OuterWithoutExtra) in.readObject();
        assertEquals("s", back.shared);
        // The third object is a handle to the string already read into shared.
        assertSame(back.shared, in.readObject());
    }

    public static class Resolved implements Externalizable {
        static final Resolved ONE = new Resolved();

        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(1);
        }

        public void readExternal(ObjectInput in) throws IOException {
            in.readInt();
        }

        /**
         * Every read instance is replaced by ONE.
         */
        private Object readResolve() {
            return ONE;
        }
    }

    @Test
    void externalizableObjectsAreResolved() throws Exception {
        Resolved r = new Resolved();
        // The second r is a back-reference, so the handle table must hold the resolved object for
        // both entries to be ONE.
        Object[] back = (Object[]) read(write(new Object[] { r, r }));
        assertSame(Resolved.ONE, back[0]);
        assertSame(Resolved.ONE, back[1]);
    }
}
