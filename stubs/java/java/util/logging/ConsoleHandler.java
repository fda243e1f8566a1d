/*
 * Stand-in (not part of the class library) for the ConsoleHandler of the rest of
 * the VM's class library, which the project doesn't hold; the JDK's own calls a
 * StreamHandler constructor that the library's StreamHandler lacks. A
 * StreamHandler on System.err with a SimpleFormatter at level INFO, flushing
 * each record; close() flushes and leaves System.err open.
 */
package java.util.logging;

public class ConsoleHandler extends StreamHandler {
    /**
     * Ignores LogManager properties, unlike the JDK's ConsoleHandler, which takes its level and
     * formatter from them.
     */
    public ConsoleHandler() {
        super(System.err, new SimpleFormatter());
        setLevel(Level.INFO);
    }

    @Override
    public void publish(LogRecord record) {
        super.publish(record);
        flush();
    }

    @Override
    public void close() {
        flush();
    }
}
