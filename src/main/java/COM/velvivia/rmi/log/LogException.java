/*
 * Remote exception for log failures, carrying a message and optionally the exception that caused
 * it.
 */
package COM.velvivia.rmi.log;

import java.rmi.RemoteException;

public class LogException extends RemoteException {
    private static final long serialVersionUID = -3176357798655770735L;

    public LogException(String s){
        super(s);
    }
    
    public LogException(String s, Exception e){
        super(s, e);
    }
}
