package COM.velvivia.util;

/**
 * The runtime's own kind of java.util.Timer: java.util.Timer's constructors
 * start no execution thread for it.
 */
public class Timer extends java.util.Timer {
}
