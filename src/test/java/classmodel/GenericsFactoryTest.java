/*
 * Reads the Signature strings kept for the test classes and feeds them to GenericsFactory. It
 * compares the resulting types with what the JDK's own reflection prints, or with each other. The
 * classes cover a variable bounded by itself, a bound over an array of its variable, wildcards,
 * and a local class using its method's type parameter.
 */
package classmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import COM.velvivia.PercClassLoader.DebugField;
import COM.velvivia.PercClassLoader.ExtendedClass;
import COM.velvivia.PercClassLoader.PercClass;
import COM.velvivia.generics.GenericsFactory;

import java.lang.reflect.GenericSignatureFormatError;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.AbstractList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Generic signatures, as the VM keeps them for a class, parsed into types. */
class GenericsFactoryTest {

    static abstract class Sorted<T extends Number & Comparable<T>> extends AbstractList<List<? super T>> {
        public List<? extends T> low, high;
    }

    static class Ranked<T extends Comparable<T[]>> {
    }

    /**
     * The class's generic signature as the loader stored it; GenericsFactory is given this text
     * together with the class it belongs to.
     */
    static String signature(Class<?> c) {
        return ((ExtendedClass) PercClass.getPercClass(c)).signature;
    }

    /**
     * Each call parses afresh, so the equality checks below compare separately built types.
     */
    static Type fieldType(String name) throws Exception {
        String sig = ((DebugField) PercClass.getPercClass(Sorted.class).getField(name)).signature;
        return GenericsFactory.getFieldType(Sorted.class.getField(name), sig);
    }

    @Test
    void classSignatureGivesTypesAsTheJdkSeesThem() throws Exception {
        Type sup = GenericsFactory.getClassSuperclass(Sorted.class, signature(Sorted.class));
        // The JDK's own reading of the same class sets the expected string.
        assertEquals(Sorted.class.getGenericSuperclass().toString(), sup.toString());

        TypeVariable<?> t = GenericsFactory.getClassTypeParameters(Sorted.class, signature(Sorted.class))[0];
        assertEquals(Number.class, t.getBounds()[0]);
        // The bound Comparable<T> names T itself: it must be the finished variable.
        assertSame(t, ((ParameterizedType) t.getBounds()[1]).getActualTypeArguments()[0]);
        TypeVariable<?> r = GenericsFactory.getClassTypeParameters(Ranked.class, signature(Ranked.class))[0];
        // T[] must come back as an array type over the variable, printed as "T[]".
        assertEquals("java.lang.Comparable<T[]>", r.getBounds()[0].toString());

        assertEquals("java.util.List<? extends T>", fieldType("low").toString());
        assertEquals(fieldType("low"), fieldType("high"));
        assertEquals(fieldType("low").hashCode(), fieldType("high").hashCode());
    }

    /**
     * U is declared by this method, not by a class, so Local's superclass refers to a variable of
     * the enclosing method.
     */
    static <U> Class<?> localClassOf() {
        class Local extends AbstractList<U> {
            public U get(int i) { return null; }
            public int size() { return 0; }
        }
        return Local.class;
    }

    @Test
    void localClassUsesTheTypeParameterOfItsMethod() {
        Class<?> local = localClassOf();
        assertEquals("java.util.AbstractList<U>", GenericsFactory.getClassSuperclass(local, signature(local)).toString());
    }

    @Test
    void malformedSignatureIsRejectedEveryTime() {
        // The same bad signature must fail on the second call too, so a first failure is not kept
        // as a usable result.
        for (int i = 0; i < 2; i++) {
            assertThrows(GenericSignatureFormatError.class,
                    () -> GenericsFactory.getClassInterfaces(Integer.class, "Ljava/lang/Object;Ljava/util/List<Lno/Such;>;"));
        }
    }
}
