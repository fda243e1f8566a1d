/*
 * Carries a message, an optional cause and a stack trace that is held in one of two forms. One
 * form is a native backtrace, an array whose slot 0 holds Method[] and slot 1 holds int[] pcs. The
 * other is a StackTraceElement array, built from the backtrace on demand by
 * ensureStackTraceExists, which then drops the backtrace. The printing methods use whichever form
 * is present and then recurse into the cause with a "Caused by: " prefix. Serialization forces the
 * element form first, because the backtrace is transient.
 */
package java.lang;

import COM.velvivia.PercClassLoader.Method;
import COM.velvivia.PercClassLoader.PercClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

public class Throwable implements Serializable {

    /**
     * Slot 0 holds methods and slot 1 holds matching pcs. It is cleared once it has been converted
     * or replaced by setStackTrace.
     */
    private transient Object[] backtrace;

    public String detailMessage;

    /**
     * A cause equal to this object is the marker for "not set", and getCause reports it as null.
     */
    public Throwable cause;
    
    private StackTraceElement[] stackTrace;

    /**
     * Once set, initCause refuses to change the cause. Only the constructors that take a cause set
     * it.
     */
    transient boolean inited;
    /* use serialVersionUID for interoperability */
    private static final long serialVersionUID = -3042686055658047285L;
    private static String new_line;
    
    static {    
        new_line = System.getProperty("line.separator");
    }


    public Throwable() {
        fillInStackTrace();
        // Leaves inited false, so initCause may still set a real cause later.
        cause = this;
    }

    public Throwable(String detailMessage) {
        this.detailMessage = detailMessage;
        cause = this;
        fillInStackTrace();
    }

    public Throwable(String detailMessage, Throwable cause) {
        this.detailMessage = detailMessage;
        this.cause = cause;
        fillInStackTrace();
        inited = true;
    }

    public Throwable(Throwable cause) {
        // The message is the cause's toString, and a null cause gives a null message.
        this(cause == null ? null : cause.toString(), cause);
    }

    public String getMessage() {
        return detailMessage;
    }


    public synchronized Throwable initCause(Throwable cause) {
        if (inited) {
            throw new IllegalStateException("Can't overwrite cause");
        } else if (this == cause) {
            throw new IllegalArgumentException("Self-causation not permitted");
    } else {
        this.cause = cause;
        inited = true;
        return this;
    }
    }

    public Throwable getCause() {
        return cause == this ? null : cause;
    }

   public StackTraceElement[] getStackTrace() {
       ensureStackTraceExists();
       return stackTrace.clone();
   }

   public void setStackTrace(StackTraceElement[] stackTrace) {
       // Every element is checked before anything is changed, so a null entry leaves the previous
       // trace untouched.
       for (int i = 0; i < stackTrace.length; i++) {
           if (stackTrace[i] == null) {
               throw new NullPointerException("stackTrace[" + i + "]");
           }
       }
       StackTraceElement[] newStackTrace = stackTrace.clone();
       synchronized(this) { 
           this.stackTrace = newStackTrace;
           // Clearing the backtrace makes the printing methods and getStackTrace use the supplied
           // elements.
           backtrace = null;
       }
   }

    public String getLocalizedMessage() {
        return getMessage();
    }

    public String toString() {
        String msg;
        if( (msg = getLocalizedMessage( )) == null )
        	return getClass().getName();

        StringBuffer buf = new StringBuffer(getClass().getName());
        buf.append( ": " ).append( msg );
        return new String( buf );
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream s) {
        // Each throwable in the chain prints its own header and frames, then recurses into its
        // cause while holding its own lock.
        s.println(this.toString());

        synchronized (this ) {
            if( backtrace != null )
                printStackTrace0(s);
            else
                printStackTraceFromElements(s);

            Throwable cause = getCause();
            if (cause != null && cause != this) {
                s.print("Caused by: ");
                cause.printStackTrace(s);
            }
        }

    }

    public void printStackTrace(PrintWriter w) {
        w.println(this.toString());

        // The native printer needs a PrintStream, so the frames are buffered as bytes and then
        // turned back into text with the default charset for the writer.
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream( bs );

        synchronized( this ) {
            if( backtrace != null )
                printStackTrace0( ps );
            else
                printStackTraceFromElements(ps);

            w.print( new String( bs.toByteArray() ) );

            Throwable cause = getCause();
            if (cause != null && cause != this) {
                w.print("Caused by: ");
                cause.printStackTrace(w);
            }       
        }

    }

    public synchronized native Throwable fillInStackTrace();


    static native int lineNumberFromMethodAndPC(Method meth, int pc);

    native void printStackTrace0( PrintStream ps );
    native String getStackTraceString( Object[] methodsAndPcs );

    // Preallocate a backtrace whose first entry is this class's no-arg constructor
    void preallocate() {
        // Space for 20 frames is allocated, but only the first method entry is filled, and all pcs
        // stay 0.
        Method[] methods = new Method[20];
        int[] pcs        = new int[20];

        int i            = 0;

        PercClass pc = PercClass.getPercClass( getClass() );
    	Method m = pc.getMethod("<init>()V");
        methods[i]        = m;

        backtrace = new Object[]{methods, pcs };
    }

   private void writeObject(ObjectOutputStream s) throws IOException {
       // Ensure that the stackTrace field is initialized to the
       // current backtrace value before writing it out to the stream.
       ensureStackTraceExists();
        s.defaultWriteObject();
    }

   private void readObject(ObjectInputStream s) 
       throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        // A missing stack trace is treated as an empty one.
        if (stackTrace == null) {
            stackTrace = new StackTraceElement[0];
       }
   }

    private synchronized void printStackTraceFromElements(PrintStream ps) {
        for( int i = 0; i < stackTrace.length ; i++ ) {
            String mthStr;

            // Frames that carry a method are formatted by the native printer, one at a time, each
            // wrapped as a one-entry method/pc pair. Other frames use their own toString.
            if( stackTrace[i].meth != null ) {
                Object[] methodsAndPcs = new Object[] { new Method[] { stackTrace[i].meth },
                                                        new int[]    { stackTrace[i].pc } };
                mthStr  = getStackTraceString( methodsAndPcs );
            }
            else
                mthStr = stackTrace[i].toString();

            ps.println( "\tat " + mthStr );
        }
    }

    private synchronized void ensureStackTraceExists() {
        if( stackTrace != null ) {
            return;
        }
        // Builds the elements from the backtrace's method and pc arrays, then drops the backtrace
        // so that later calls return early.
        stackTrace = StackTraceElement.createStackTrace( (Method[])backtrace[0],
                                                         (int [])backtrace[1], true);
        backtrace = null;
    }

    private static synchronized Object createStackTraceWrapper( Object[] methodsAndPcs ) {
        // Accepts the same two-slot method/pc layout as backtrace, but passes false as the final
        // flag to createStackTrace.
        return StackTraceElement.createStackTrace( (Method[])methodsAndPcs[0],
                                                   (int [])methodsAndPcs[1], false );
    }
}
