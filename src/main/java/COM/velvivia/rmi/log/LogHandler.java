/*
 * Abstract log handler whose subclasses read an update from a snapshot file and apply updates to
 * an instance.
 */
package COM.velvivia.rmi.log;

import java.io.File;

public abstract class LogHandler {
    protected int position;
    
    public abstract void applyUpdate(Object instance, Object update) throws Exception;
    public abstract Object readUpdate(File snapshot) throws Exception;
}
