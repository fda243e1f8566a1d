package java.lang;

public final class Void {

    /** The {@code Class} object representing the pseudo-type corresponding
        to the keyword {@code void}.
     */
    public static final Class<Void> TYPE = getType();

    /*
     * The Void class cannot be instantiated.
     */
    private Void() {}

    /*
     * Returns the current value of TYPE.
     */
    private static Class<Void> getType() {
        return TYPE;
    }
}
