/*
 * Wraps a boolean value and parses text case-insensitively, so only "true" counts as true; valueOf
 * hands out the shared TRUE and FALSE instances instead of allocating.
 */
package java.lang;

import java.io.Serializable;

public final class Boolean implements Serializable, Comparable<Boolean> {
    public static final Boolean FALSE = new Boolean(false);
    public static final Boolean TRUE = new Boolean(true);
    public static final Class<Boolean> TYPE = getType();

    public final boolean value;

    public Boolean(boolean value) {
        this.value = value;
    }

    /**
     * Null or any text other than "true" in some letter case yields false; no exception is thrown.
     */
    public Boolean(String s) {
        value = parseBoolean(s);
    }

    public boolean booleanValue() {
        return value;
    }

    public boolean equals(Object object) {
        return object instanceof Boolean && value == ((Boolean) object).value;
    }

    /**
     * An unset property reaches parseBoolean as null and so gives false.
     */
    public static boolean getBoolean(String name) {
        return parseBoolean(System.getProperty(name));
    }

    public int hashCode() {
        // Two fixed, distinct constants, so equal values always hash alike.
        return value ? 1231 : 1237;
    }

    public int compareTo(Boolean b) {
        int compare = 0;
        // Orders false before true; a null argument throws NullPointerException when its field is
        // read.
        if (value == b.value) {
            // nothing
        } else if (value) {
            compare = 1;
        } else {
            compare = -1;
        }
        return compare;
    }

    public static boolean parseBoolean(String s) {
        return s != null && s.equalsIgnoreCase("true");
    }

    public String toString() {
        return String.valueOf(value);
    }

    public static String toString(boolean b) {
        return String.valueOf(b);
    }

    public static Boolean valueOf(String s) {
        return parseBoolean(s) ? TRUE : FALSE;
    }

    public static Boolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    private static Class<Boolean> getType() {
        return (TYPE);
    }

    private static final long serialVersionUID = -3665804199014368530L;
}
