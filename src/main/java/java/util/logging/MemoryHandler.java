/*
 * Keeps recent log records in a bounded buffer and forwards them to a target handler only when a
 * record at or above the push level arrives, or when push is called. When the buffer is full, the
 * oldest record is dropped to make room. The no-argument constructor takes size, push level and
 * target class from LogManager properties prefixed with this class's name, falling back to 1000
 * records and SEVERE. The other constructor rejects a null target or level or a size below one.
 * Once closed, publish ignores further records.
 */
package java.util.logging;

import java.util.Vector;

public class MemoryHandler extends Handler {
    private int state;
    private Handler targetHandler;
    private int size;
    private Level pushLevel;
    private Vector buffer;
    
    private static final String SIZE_PROPERTY = ".size";
    private static final String PUSH_PROPERTY = ".push";
    private static final String TARGET_PROPERTY = ".target";   
    private static final String HANDLER_EXCEPTION = "MemoryHandler can't load handler ";
    private static final String TARGET_EXCEPTION = "Can't load ";
    private static final int MEM_OPEN = 0;
    private static final int MEM_CLOSED = 1;
    private static final String className = "java.util.logging.MemoryHandler";

    public MemoryHandler() {
        state = MEM_OPEN;
        readAdditionalProperties();
        initializeProperties();
    }
   
    public MemoryHandler(Handler target, int size, Level pushLevel) {
        state = MEM_OPEN;
        
        if (target == null) {
            throw new NullPointerException();
        }
        else if (size <= 0) {
            throw new IllegalArgumentException();
        }
        else if (pushLevel == null) {
            throw new NullPointerException();
        }
        
        targetHandler = target;
        this.size = size;
        this.pushLevel = pushLevel;
        buffer = new Vector();
        buffer.ensureCapacity(this.size);
        initializeProperties();
        buffer.ensureCapacity(this.size); 
    }
    
    @Override
    public void publish(LogRecord record) {
        if (state == MEM_CLOSED) {
            return;
        }
        synchronized (this) {
            if (isLoggable(record) == false) {
                return;
            }
            if (size > 0) {
                // E.g. with size 3 holding r1, r2, r3, a new r4 evicts r1, leaving r2, r3, r4.
                if (buffer.size() == size)
                    buffer.removeElementAt(0);
            }
            buffer.addElement(record);
            // The triggering record is added before the push, so it reaches the target along with
            // everything buffered before it.
            if (record.getLevel().intValue() >= pushLevel.intValue())
                push();
        }
    }
    
    public synchronized void push() {
        // Publishes in arrival order, oldest first, then empties the buffer.
        for (int i = 0; i < buffer.size(); i++) {
            LogRecord nwLog = (LogRecord) buffer.elementAt(i);
            targetHandler.publish(nwLog);
        }
        buffer.removeAllElements();
    }
 
    @Override
    public void flush() {
        // Flushes only the target; records still buffered are not pushed.
        targetHandler.flush();
    }

    @Override
    public void close() throws SecurityException {
        LogManager.getLogManager().checkAccess();
        // The access check runs before anything else and the target is closed before the state
        // flips, so a refused caller leaves both open.
        targetHandler.close();
        state = MEM_CLOSED;
    }
 
    public void setPushLevel(Level pushLevel) throws SecurityException {
        LogManager.getLogManager().checkAccess();
        this.pushLevel = pushLevel;
    }
 
    public Level getPushLevel() {
        return pushLevel;
    }
    
    @Override
    public boolean isLoggable(LogRecord record) {
        return super.isLoggable(record);
    }

    private void initializeProperties() {
        try {
            // Reads the common handler properties under this class's name, passing Level.ALL and
            // SimpleFormatter; a failure is reported to the error manager as GENERIC_FAILURE
            // instead of thrown.
            readProperties(this.className, Level.ALL, SimpleFormatter.class);
        } catch (Exception ex) {
            reportError(null, ex, ErrorManager.GENERIC_FAILURE);
        }
    }
    
    private void readAdditionalProperties() {
        LogManager mager = LogManager.getLogManager();
        size = mager.getIntProperty(className + SIZE_PROPERTY);
        // setPushLevel runs LogManager's access check, so the no-argument constructor is subject
        // to it as well.
        setPushLevel(mager.getLevelProperty(className + PUSH_PROPERTY));
        Class clas = null;
        String target = null;
        try {
            target = mager.getProperty(className + TARGET_PROPERTY);
            // A missing target property makes Class.forName throw NullPointerException; every
            // failure to load or instantiate the target is printed to System.err and rethrown as
            // RuntimeException naming the class.
            clas = Class.forName(target);
            targetHandler = (Handler) clas.newInstance();
        } catch (ClassNotFoundException cnfe) {
            System.err.println(HANDLER_EXCEPTION + '"' + target + '"');
            System.err.println(cnfe);
            throw new RuntimeException(TARGET_EXCEPTION + target);
        } catch (InstantiationException ie) {
            System.err.println(HANDLER_EXCEPTION + '"' + target + '"');
            System.err.println("java.lang.InstantiationException");
            throw new RuntimeException(TARGET_EXCEPTION + target);
        } catch (IllegalAccessException iae) {
            System.err.println(HANDLER_EXCEPTION + '"' + target + '"');
            System.err.println(iae);
            throw new RuntimeException(TARGET_EXCEPTION + target);
        } catch (NullPointerException npe) {
            System.err.println(HANDLER_EXCEPTION + '"' + target + '"');
            System.err.println(npe);
            throw new RuntimeException(TARGET_EXCEPTION + target);
        }

        if (size == 0) {
            size = 1000;
        }
        if (pushLevel == null) {
            setPushLevel(Level.SEVERE);
        }
        buffer = new Vector();
        buffer.ensureCapacity(size);
    }
}
