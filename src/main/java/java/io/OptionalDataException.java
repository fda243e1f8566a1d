/*
 * Serialization exception holding either a length or an end-of-data flag, each set by its own
 * constructor.
 */
package java.io;

public class OptionalDataException extends ObjectStreamException {
	
	private static final long serialVersionUID = -8011121865681257820L;

	OptionalDataException(int len) {
		this.length = len;
	}

	OptionalDataException(boolean end) {
		this.eof = end;
	}

	public boolean eof;

	public int length;
}
