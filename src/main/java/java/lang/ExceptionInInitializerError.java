/*
 * Error that carries the throwable raised during initialization. getException and getCause both
 * return that stored throwable, which stays null for the no-argument and message constructors.
 */
package java.lang;

public class ExceptionInInitializerError extends LinkageError {
    private Throwable exception;

    public ExceptionInInitializerError() {
        super();
        initCause(null); // Disallow subsequent initCause
    }

    /**
     * The detail message stays unset here; only the cause is recorded.
     */
    public ExceptionInInitializerError(Throwable exception) {
        initCause(exception); // Disallow subsequent initCause
        this.exception = exception;
    }

    public ExceptionInInitializerError(String detailMessage) {
        super(detailMessage);
        initCause(null); // Disallow subsequent initCause
    }

    public Throwable getException() {
        return exception;
    }

    public Throwable getCause() {
        return exception;
    }

    private static final long serialVersionUID = 1521711792217232256L;
}
