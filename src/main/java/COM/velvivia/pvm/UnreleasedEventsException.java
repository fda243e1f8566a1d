package COM.velvivia.pvm;

/**
 * An exception that means that there were still events waiting
 * to be released.
 * @see WrongThreadException
 */
public class UnreleasedEventsException extends HeapEventLogException {

    /**
     * The value is fixed so that serialized instances remain readable. Changing it makes earlier
     * serialized data fail to deserialize.
     */
    private static final long serialVersionUID = 1506109139762159793L;

}
