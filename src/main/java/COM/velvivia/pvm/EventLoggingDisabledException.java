package COM.velvivia.pvm;

/**
 * Exception thrown when an operation is invoked which requires event logging,
 * but event logging has not been enabled.
 */
public class EventLoggingDisabledException extends HeapEventLogException
{
	/**
	 * Fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -5440624934231587506L;
}
