package COM.velvivia.pvm;

/**
 * Interface for implementing an uncaught exception handler for a Java thread.
 * @see java.lang.Throwable
 * @see COM.velvivia.pvm.VM#setUncaughtExceptionHandler(UncaughtExceptionHandler)
 * @see COM.velvivia.pvm.VM#getUncaughtExceptionHandler()
 */
public interface UncaughtExceptionHandler extends Thread.UncaughtExceptionHandler {

}
