/*
 * Defines the error raised when an assertion fails; each constructor turns its detail value,
 * whether an object or a primitive, into text with String.valueOf and passes that text on as the
 * message.
 */
package java.lang;

public class AssertionError extends Error {
    public AssertionError() {
    }
    /**
     * A null argument becomes the text "null" rather than leaving the message unset.
     */
    public AssertionError(Object message) {super(String.valueOf(message));}
    public AssertionError(boolean message) {super(String.valueOf(message));}
    public AssertionError(char message) {super(String.valueOf(message));}
    public AssertionError(int message) {super(String.valueOf(message));}
    public AssertionError(long message) {super(String.valueOf(message));}
    public AssertionError(float message) {super(String.valueOf(message));}
    public AssertionError(double message) {super(String.valueOf(message));}
    private static final long serialVersionUID = -5013299493970297370L;
}
