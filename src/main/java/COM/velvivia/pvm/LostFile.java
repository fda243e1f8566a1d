/*
 * Extends Throwable so that building one captures the stack of the code that opened the file or
 * socket, and getMessage names what was left open.
 */
package COM.velvivia.pvm;

/**
 * Record of a file or socket opened while lost-file tracking is on
 * (IOStatistics.enableLostFileTracking). Created when the stream or socket
 * opens, so its stack trace shows where; finalization of a stream or socket
 * that was never closed hands it to IOStatistics.addLostFile, and
 * IOStatistics.lostFileList prints each one's stack trace.
 */
public class LostFile extends Throwable
{
  private final String type;
  /**
   * Not final, because setName replaces it once a socket's address is known.
   */
  private String name;

  /**
   * @param type what was opened (the stream's or socket's class or description)
   * @param name the file's name, or what the socket is known by so far
   */
  public LostFile(String type, String name)
  {
    this.type = type;
    this.name = name;
  }

  /**
   * Names what was opened once it is known (a socket's address after bind, connect or accept).
   */
  public void setName(String name)
  {
    this.name = name;
  }

  public String getMessage()
  {
    // For example, type "FileInputStream" and name "a.txt" give "FileInputStream a.txt not
    // closed"; a name that was never set prints as "null".
    return type + " " + name + " not closed";
  }
}
