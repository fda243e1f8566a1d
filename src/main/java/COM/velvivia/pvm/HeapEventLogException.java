package COM.velvivia.pvm;

/**
 * Base Exception class for event log exceptions thrown by the GC
 */
public class HeapEventLogException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -4261348168129060649L;

}
