/*
 * An open-addressing table with linear probing. A string starts at its hash code, with the sign
 * bit cleared, modulo the table length, and collisions move to the next slot, wrapping at the end.
 * The constructor fills it through add, which skips duplicates and grows the table before an
 * insert would pass the load limit, rehashing every member into the new array.
 */
package COM.velvivia.util;

/**
 * A set of strings, looked up by value: String keeps its cache of constant
 * strings in one, and get gives back the member equal to a string, or null.
 * The table starts with room for capacity strings, is filled to at most
 * loadPercent of its slots, and then grows to growPercent of its size.
 * Lookups take no lock; the set is filled when it is made.
 */
public class StringSet {

    private String[] slots;
    private int size;
    private final int loadPercent;
    private final int growPercent;

    public StringSet(String[] strings, int capacity, int loadPercent, int growPercent) {
        this.loadPercent = loadPercent;
        this.growPercent = growPercent;
        // Capacity 10 at load 75 gives 10 * 100 / 75 + 1 = 14 slots.
        slots = new String[Math.max(1, capacity * 100 / loadPercent + 1)];
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null) {
                add(strings[i]);
            }
        }
    }

    public String get(String s) {
        // The table is read once into a local. The probe stops only at a null slot, so the load
        // limit must keep at least one slot free.
        String[] table = slots;
        for (int i = index(s, table.length); table[i] != null; i = (i + 1) % table.length) {
            if (table[i].equals(s)) {
                return table[i];
            }
        }
        return null;
    }

    private void add(String s) {
        if (get(s) != null) {
            return;
        }
        // With 14 slots at load 75, the 11th string needs 1100 > 1050, so the table grows, to 28
        // slots at growPercent 200. The Math.max below adds at least one slot even when
        // growPercent is 100 or less.
        while ((size + 1) * 100 > slots.length * loadPercent) {
            String[] old = slots;
            slots = new String[Math.max(old.length + 1, old.length * growPercent / 100)];
            for (int i = 0; i < old.length; i++) {
                if (old[i] != null) {
                    // Members already in the table are distinct, so they go straight in through
                    // put without the duplicate check.
                    put(old[i]);
                }
            }
        }
        put(s);
        size++;
    }

    private void put(String s) {
        int i = index(s, slots.length);
        while (slots[i] != null) {
            i = (i + 1) % slots.length;
        }
        slots[i] = s;
    }

    private static int index(String s, int length) {
        return (s.hashCode() & 0x7fffffff) % length;
    }
}
