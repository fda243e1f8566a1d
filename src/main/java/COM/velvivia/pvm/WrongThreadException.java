package COM.velvivia.pvm;

/**
 * An exception that means that an operation was attempted
 * from the wrong thread.
 * @see UnreleasedEventsException
 */
public class WrongThreadException extends HeapEventLogException {

    private static final long serialVersionUID = 3614583692566972147L;

}
