/*
 * Abstract log entry that subclasses apply to a given implementation object.
 */
package COM.velvivia.rmi.log;

public abstract class LogRecord {
    public LogRecord(){
    }

    public abstract void apply(Object impl) throws Exception;
}
