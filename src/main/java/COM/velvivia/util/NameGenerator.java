/*
 * Builds each name from the prefix and the current counter value, then steps the counter; because
 * the method is synchronized, two concurrent calls get different numbers.
 */
package COM.velvivia.util;

/**
 * Makes default names: the prefix followed by a number that counts up from
 * 0, one for each name made ("Thread-0", "Thread-1", ...).
 */
public class NameGenerator {

    private final String prefix;
    private int next;

    public NameGenerator(String prefix) {
        this.prefix = prefix;
    }

    public synchronized String createName() {
        return prefix + next++;
    }
}
