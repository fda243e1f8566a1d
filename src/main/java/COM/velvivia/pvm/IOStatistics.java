package COM.velvivia.pvm;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class allows access to the IO statistics kept by the VM.
 *
 * Each thread contains a number of data items related to IO operations
 * e.g. number of file I/O operations. This kind of information may be
 * useful for debugging.
 *
 */
public final class IOStatistics
{
  /**
   * @hidden
   */
  private IOStatistics()
  {
  }

  public static native int consoleIORequests(Thread t);
  public static native int fileIORequests   (Thread t);
  public static native int netIORequests    (Thread t);

  /**
   * request counts not tied to a given thread
   *
   */
  public static native int consoleIORequests ();
  public static native int fileIORequests    ();
  public static native int netIORequests     ();

  /**
   * Returns the number of open files
   */
  public static int openFiles()
  {
    FileDescriptorInsider insider = FileDescriptorInsider.getInsider();

    // Reports 0 when no insider is registered, which looks the same as having no open files.
    return insider == null ? 0 : insider.openFilesCount();
  }

  /**
   * Returns the number of open sockets
   *
   */
  public static int openSockets()
  {
    SocketImplInsider insider = SocketImplInsider.getInsider();

    return insider == null ? 0 : insider.openSocketsCount();
  }

  private static boolean	trackLostFiles = false;
  private static boolean	openFileDetails = false;
  private static boolean	openSocketDetails = false;

  /**
   * Guarded by its own monitor; every method below synchronizes on it.
   */
  private static ArrayList lostFiles = new ArrayList();

  public static boolean lostFileTrackingEnabled()
  {
    return trackLostFiles;
  }

  public static void enableLostFileTracking(boolean enable)
  {
    trackLostFiles = enable;
  }

  /**
   * get <code>String</code> representation of a list containing
   * the lost objects. The return string can be printed to a stream, e.g.,
   * <code>System.out.println</code> or <code>System.err.println</code>
   */
  public static String lostFileList()
  {
    // Each entry is printed as a Throwable, so every element must be one. A blank line comes
    // before each stack trace.
    synchronized (lostFiles) {
      if (lostFiles.isEmpty()) {
	  return "<none>";
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(bos);
      Iterator iter = lostFiles.iterator();
      while (iter.hasNext()) {
	  ps.println();
	  ((Throwable) iter.next()).printStackTrace(ps);
      }
      ps.close();
      // Decoded with the default charset, the same one the PrintStream used to encode.
      return new String(bos.toByteArray());
    }
  }
  
  /**
   * internal method to add to lost file list.
   */
  public static void addLostFile(LostFile lf)
  {
    synchronized (lostFiles) {
      lostFiles.add(lf);
    }
  }
  
  /**
   * clear the lost file list. Useful if application runs for a long time
   * and only wants to find out about recent lost objects
   */
  public static void clearLostFileList()
  {
    // Drops recorded entries only; the tracking flag keeps its value.
    synchronized (lostFiles) {
      lostFiles.clear();
    }
  }  

  public static boolean openFileDetailsEnabled()
  {
    return openFileDetails;
  }

  public static void enableOpenFileDetails(boolean enable)
  {
    openFileDetails = enable;
  }

  /**
   * get a <code>String</code> representation of a list containing
   * the open files. The return string can be printed to a stream, e.g.,
   * <code>System.out.println</code> or <code>System.err.println</code>
   */
  public static String openFileList()
  {
    FileDescriptorInsider insider = FileDescriptorInsider.getInsider();

    // A missing insider and an empty list get different messages, unlike openFiles, which returns
    // 0 for both.
    if (insider == null) {
      return "Open file list unavailable";
    }

    Enumeration e = insider.openFilesEnumeration();
    if (!e.hasMoreElements()) {
      return "No open files";
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(bos);
    ps.println();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      
      // Throwable entries print their stack trace; anything else prints its toString.
      if (o instanceof Throwable) {
	((Throwable) o).printStackTrace(ps);
      }
      else {
	ps.println(o);
      }
    }
    ps.close();
    return new String(bos.toByteArray());
  }

  public static boolean openSocketDetailsEnabled()
  {
    return openSocketDetails;
  }

  public static void enableOpenSocketDetails(boolean enable)
  {
    openSocketDetails = enable;
  }

  /**
   * get <code>String</code> representation of a list containing
   * the open sockets. The return string can be printed to a stream, e.g.,
   * <code>System.out.println</code> or <code>System.err.println</code>
   */
  public static String openSocketList()
  {
    SocketImplInsider insider = SocketImplInsider.getInsider();

    // Same rules as openFileList: a missing insider and an empty list get different messages.
    if (insider == null) {
      return "Open socket list unavailable";
    }

    Enumeration e = insider.openSocketsEnumeration();
    if (!e.hasMoreElements()) {
      return "No open sockets";
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(bos);
    ps.println();
    while (e.hasMoreElements()) {
      Object o = e.nextElement();
      
      if (o instanceof Throwable) {
	((Throwable) o).printStackTrace(ps);
      }
      else {
	ps.println(o);
      }
    }
    ps.close();
    return new String(bos.toByteArray());
  }
}
