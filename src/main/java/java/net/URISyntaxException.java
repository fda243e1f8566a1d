package java.net;

/**
 *  This is an checked exception to indicate that a string  could not be parsed as a URI reference.
 */
public class URISyntaxException extends Exception {

	private static final long serialVersionUID = 2137979680897488891L;

	/**
         *  Constructs a URISyntaxException with the input string and index, and reason.
         *  @param input, the input URI string that being parsed.
         *  @param reason the reason of the parsing error
         *  @param index, the index at which the error occurred,
         *                   or -1 if the index is not known
         *  @exception NullPointerException if either the input or reason is null
         *  @exception IllegalArgumentException  if the error index is less than -1
         */
    public URISyntaxException(String input, String reason, int index) {
		// super must come first, so the null check runs only after the message is stored.
		super(reason);
		if(input == null || reason == null){
			throw new NullPointerException();
		}
		// -1 means the index is unknown, and anything lower is rejected.
		if(index < -1) {
			throw new IllegalArgumentException();
		}
		this.input = input;
		this.index = index;
	}

    /**
     * Constructs a URISyntaxException with the given input string and reason, and index -1
     */
    public URISyntaxException(String input, String reason) 
    {
        this(input, reason, -1);
    }

    /**
     * Get the index at which the error occurred.
     *
     * @return the index of error, or -1 if the index is not known
     */
    public int getIndex(){
        return index;
    }

    /**
     * Get the input string that the constructore takes.
     *
     * @return the input string attributed to the object
     */
    public String getInput() {
        return input;
    }

    /**
     * Make string representation for this object
     * @return a textual description of this exception.
     */
    public String getMessage() {
        // With reason "Illegal character", index 1 and input "a b", this gives "Illegal character
        // at index 1: a b". With index -1 it gives "Illegal character: a b".
        String ret = super.getMessage();
        if(index < 0)
            ret += ": " + input;
        else
            ret += " at index " + index +  ": " + input;
        return ret;   
    }

    /**
     * Get the reason string of this exception
     * @return the Error reason as a string
     */
    public String getReason(){
        // This is the reason alone, without the index and input that getMessage adds.
        return super.getMessage();
    }

    private String input;    // one of the URI representation string 
    private int index = -1;   // the index of error happens
}
