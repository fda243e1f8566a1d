/*
 * Defines the abstract base for log output destinations, which holds the level, filter, formatter,
 * encoding and error manager that subclasses use when publishing. The setters guard changes
 * through LogManager's access check, but only while the initialized flag is true. readProperties
 * clears that flag, applies prefix-keyed configuration values from LogManager, and then sets the
 * flag again. isLoggable combines the level threshold with the optional filter.
 */
package java.util.logging;

import java.io.UnsupportedEncodingException;

public abstract class Handler
{
  protected Handler() {}

  public abstract void publish(LogRecord record);

  public abstract void flush();

  public abstract void close()
    throws SecurityException;

  public void setFormatter(Formatter newFormatter)
    throws SecurityException
  {
    // The check is skipped only while readProperties is running, because readProperties sets
    // initialized to false.
    if (initialized) {
      LogManager.getLogManager().checkAccess();
    }
    // Null is rejected here, yet getFormatter can still return null because the field starts
    // unset.
    if (newFormatter == null) throw new NullPointerException();
    formatter = newFormatter;
  }

  public Formatter getFormatter()
  {
    return formatter;
  }

  public void setEncoding(String encodingName)
    throws SecurityException, UnsupportedEncodingException
  {
    if (initialized) {
      LogManager.getLogManager().checkAccess();
    }
    // A null name skips validation and is stored as null.
    if (encodingName != null)
    {
      // Throws UnsupportedEncodingException if the encoding is unknown
      new String(new byte[0], encodingName);
    }
    encoding = encodingName;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setFilter(Filter newFilter)
    throws SecurityException
  {
    if (initialized) {
      LogManager.getLogManager().checkAccess();
    }
    // A null filter is accepted, and isLoggable then decides on the level alone.
    filter = newFilter;
  }

  public Filter getFilter()
  {
    return filter;
  }

  public void setErrorManager(ErrorManager newErrorManager)
  {
    // Unlike the other setters, this check runs every time, even during readProperties.
    LogManager.getLogManager().checkAccess();
    if (newErrorManager == null) throw new NullPointerException();
    errorManager = newErrorManager;
  }

  public ErrorManager getErrorManager()
  {
    LogManager.getLogManager().checkAccess();
    return errorManager;
  }

  public void setLevel(Level newLevel)
    throws SecurityException
  {
    if (initialized) {
      LogManager.getLogManager().checkAccess();
    }
    if (newLevel == null) throw new NullPointerException();
    level = newLevel;
  }

  public Level getLevel()
  {
    return level;
  }

  /**
   * The filter runs only when the level test passes. For example, an INFO record (800) against a
   * WARNING handler (900) returns false without calling the filter, and the default ALL
   * (Integer.MIN_VALUE) lets every level through.
   */
  public boolean isLoggable(LogRecord record)
  {
    boolean loggable = false;

    if (record.getLevel().intValue() >= getLevel().intValue()) {
      loggable = true;
    }
    if ((filter != null) && (loggable)) {
      loggable = filter.isLoggable(record);
    }
    return loggable;
  }

  protected void reportError(String message, Exception exception, int code)
  {
    errorManager.error(message, exception, code);
  }

  /**
   * Keys are the prefix plus a suffix, so a prefix of "h" reads "h.level", "h.filter",
   * "h.formatter" and "h.encoding". A missing level falls back to defaultLevel, and a missing
   * filter clears the current one.
   */
  final void readProperties(String prefix, Level defaultLevel, Class defaultFormatterClass) throws Exception
  {
    // Suspend access checks while applying the configuration
    initialized = false;
    manager = LogManager.getLogManager();
    String key = prefix + ".level";
    Level levelProperty = manager.getLevelProperty(key);
    if (levelProperty != null)
      setLevel(levelProperty);
    else {
      // A null defaultLevel makes setLevel throw NullPointerException.
      setLevel(defaultLevel);
    }
    key = prefix + ".filter";
    Filter filterProperty = manager.getFilterProperty(key);
    if (filterProperty != null)
      setFilter(filterProperty);
    else {
      setFilter(null);
    }
    key = prefix + ".formatter";
    Formatter formatterProperty = manager.getFormatterProperty(key);
    if (formatterProperty != null)
      setFormatter(formatterProperty);
    else {
      // If defaultFormatterClass cannot be instantiated, the previous formatter stays in place.
      try { setFormatter((Formatter)defaultFormatterClass.newInstance());
      } catch (InstantiationException e) {
      }
      catch (IllegalAccessException e) {
      }
    }
    key = prefix + ".encoding";
    String encodingProperty = manager.getProperty(key);
    // An unknown encoding is ignored and the old value kept, while a missing key stores null.
    try { setEncoding(encodingProperty);
    } catch (UnsupportedEncodingException e) {
    }
    initialized = true;
  }

  String encoding = null;
  Level level = Level.ALL;
  Filter filter;
  Formatter formatter;
  /**
   * It starts true, so direct setter calls from outside readProperties are access-checked.
   */
  boolean initialized = true;
  ErrorManager errorManager = new ErrorManager();
  private LogManager manager;
  /**
   * These are the suffixes appended to a handler's property prefix, matching the literals
   * readProperties builds.
   */
  static final String LEVEL_PROPERTY = ".level";
  static final String FILTER_PROPERTY = ".filter";
  static final String FORMATTER_PROPERTY = ".formatter";
  static final String ENCODING_PROPERTY = ".encoding";
}
