/*
 * Keeps the global logging configuration in a static Properties table, along with a registry of
 * named loggers. The static block creates the single instance, using a class named by a system
 * property if one is given. The constructor loads configuration, either by running a configuration
 * class or by reading properties from a file or classpath resource. init then applies each
 * logger's ".level" setting, clears its handlers, installs the root handlers and notifies
 * listeners. Package-private helpers turn property strings into levels, filters, formatters,
 * handlers and numbers for Handler.readProperties and other callers.
 */
package java.util.logging;

import COM.velvivia.util.VelviViaSystem;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class LogManager
{
  public static final String LOGGING_MXBEAN_NAME = "java.util.logging:type=Logging";
  /**
   * The table is static and is emptied and refilled in place on each stream load.
   */
  static Properties configurationProperties = new Properties();

  private static Vector<PropertyChangeListener> propListeners = new Vector();
  private static LogManager logManager;
  private static Class<? extends LogManager> logMgrClass = null;

  private static HashMap<String, Logger> loggerColl = new HashMap();

  /**
   * Maps the same names as loggerColl, holding weak references that getLogger reads through.
   */
  private static HashMap<String, WeakReference> weakRefColl = new HashMap();
  private static final String CONFIG_FILE = "java.util.logging.config.file";
  private static final String CONFIG_CLASS = "java.util.logging.config.class";

  /**
   * Failures are swallowed, so a missing configuration leaves the property table empty.
   */
  protected LogManager()
  {
    try {
      readConfiguration();
    } catch (Exception e) {
    }
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
    throws SecurityException
  {
    checkAccess();
    // Null is ignored and duplicates are allowed, and removeElement drops only the first matching
    // entry.
    if (listener != null)
      propListeners.addElement(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
    throws SecurityException
  {
    checkAccess();
    propListeners.removeElement(listener);
  }

  public boolean addLogger(Logger logger)
  {
    // Returns true only the first time a name is put.
    if (loggerColl.put(logger.getName(), logger) == null) {
      WeakReference reference = new WeakReference(logger);
      weakRefColl.put(logger.getName(), reference);
      return true;
    }

    return false;
  }

  /**
   * Returns null for an unknown name or a cleared reference.
   */
  public Logger getLogger(String name)
  {
    WeakReference reference = weakRefColl.get(name);
    if (reference != null)
    {
      return (Logger)reference.get();
    }
    return null;
  }

  public Enumeration<String> getLoggerNames()
  {
    // The result is a snapshot, so loggers added later do not appear in an enumeration already
    // handed out.
    return new Vector(
      loggerColl.keySet()).elements();
  }

  /**
   * A configuration class, if it can be instantiated, replaces file reading. Otherwise the named
   * file is tried as a path and then as a system resource, with <java.home>/lib/logging.properties
   * and then the "logging.properties" resource as defaults. FileNotFoundException propagates if
   * nothing is found.
   */
  public void readConfiguration()
    throws IOException, SecurityException
  {
    checkAccess();

    String configFile = System.getProperty("java.util.logging.config.file");
    String configClass = System.getProperty("java.util.logging.config.class");

    boolean configured = false;

    // A configuration class, if it can be instantiated, replaces reading a properties file
    if (configClass != null) {
      try {
        Class cls = Class.forName(configClass);
        cls.newInstance();
        configured = true;
      }
      catch (SecurityException e) {
        // SecurityException propagates, while any other failure is printed and then file loading
        // is tried.
        throw e; } catch (Exception e) {
        System.err.println("Logging configuration class \"" + configClass + 
          "\" failed");
        System.err.println(e);
      }
    }

    if (!configured) {
      if (configFile != null) {
        try {
          FileInputStream stream = new FileInputStream(configFile);
          readConfiguration(stream);
        } catch (FileNotFoundException e) {
          InputStream resourceStream = 
            ClassLoader.getSystemResourceAsStream(configFile);
          if (resourceStream != null)
            readConfiguration(resourceStream);
          else
            throw e;
        }
      }
      else {
        try {
          // For example, a java.home of "/opt/jre" gives "/opt/jre/lib/logging.properties" with a
          // "/" separator.
          StringBuffer path = new StringBuffer(System.getProperty("java.home"));
          path.append(File.separator);
          path.append("lib");
          path.append(File.separator);

          FileInputStream stream = new FileInputStream(path + "logging.properties");

          readConfiguration(stream);
        } catch (FileNotFoundException e) {
          InputStream resourceStream = ClassLoader.getSystemResourceAsStream("logging.properties");

          if (resourceStream != null)
            readConfiguration(resourceStream);
          else {
            throw e;
          }
        }
      }
    }

    // This runs on every path, including after a stream load that already called init.
    init();
  }

  public void reset()
    throws SecurityException
  {
    checkAccess();

    // Handlers are removed and levels cleared on each registered logger, the root level becomes
    // INFO, and the property table is left untouched.
    Enumeration loggerNames = getLoggerNames();
    while (loggerNames.hasMoreElements()) {
      String loggerName = (String)loggerNames.nextElement();
      Logger logger = getLogger(loggerName);

      if (logger != null) {
        Handler[] handlers = logger.getHandlers();
        for (int i = 0; i < handlers.length; i++)
          logger.removeHandler(handlers[i]);
        logger.setLevel(null);
      }
    }
    Logger.getRootLogger().setLevel(Level.INFO);
  }

  public void readConfiguration(InputStream stream)
    throws IOException, SecurityException
  {
    checkAccess();

    // Every key is cleared first, so keys absent from the new stream do not survive.
    Enumeration names = configurationProperties.propertyNames();
    while (names.hasMoreElements()) {
      configurationProperties.remove(names.nextElement());
    }

    configurationProperties.load(stream);

    init();
  }

  public String getProperty(String name)
  {
    return configurationProperties.getProperty(name);
  }

  public void checkAccess()
    throws SecurityException
  {
    SecurityManager securityManager = System.getSecurityManager();

    // With no security manager, all callers pass, otherwise LoggingPermission "control" is
    // required.
    if (securityManager == null) return;

    securityManager.checkPermission(new LoggingPermission("control", null));
  }

  /**
   * The static block normally sets the instance already, and this lazy path creates one only if it
   * is still null.
   */
  public static synchronized LogManager getLogManager() {
    if (logManager == null) {
      if (logMgrClass == null)
        logManager = new LogManager();
      else
        try {
          logManager = (LogManager)logMgrClass.newInstance();
        }
        catch (Exception e)
        {
          throw new Error(e.getMessage(), e);
        }
    }
    return logManager;
  }

  public static LoggingMXBean getLoggingMXBean()
  {
    throw new UnsupportedOperationException("MXBeans not supported");
  }

  /**
   * A missing value makes Level.parse throw NullPointerException, which is caught and yields null,
   * and an unknown number registers a new level.
   */
  Level getLevelProperty(String name)
  {
    String value = getProperty(name);
    try {
      return Level.parse(value); } catch (Exception e) {
    }
    return null;
  }

  /**
   * The value is used as a class name and instantiated through its no-arg constructor, and any
   * failure, including a missing property, yields null.
   */
  Filter getFilterProperty(String name)
  {
    String value = getProperty(name);
    try {
      return (Filter)Class.forName(value).newInstance(); } catch (Exception e) {
    }
    return null;
  }

  Formatter getFormatterProperty(String name)
  {
    String value = getProperty(name);
    try {
      return (Formatter)Class.forName(value).newInstance(); } catch (Exception e) {
    }
    return null;
  }

  Handler getHandlerProperty(String name)
  {
    String value = getProperty(name);
    if (value == null) return null;

    return loadHandler(value);
  }

  /**
   * Splits on commas, and loadHandler trims each token. For example, "A, B" yields tokens "A" and
   * " B", loaded as A and B, with any class that fails to load skipped.
   */
  Vector getHandlersProperty(String name) {
    Vector handlers = new Vector(3);

    String value = getProperty(name);

    if (value == null) return handlers;

    StringTokenizer tokenizer = new StringTokenizer(value, ",");
    while (tokenizer.hasMoreTokens()) {
      Handler handler = loadHandler(tokenizer.nextToken());
      if (handler != null)
        handlers.addElement(handler);
    }
    return handlers;
  }

  Handler loadHandler(String className) {
    Handler handler = null;
    try { handler = (Handler)Class.forName(className.trim()).newInstance(); } catch (Exception e) {
    }
    return handler;
  }

  String getStringProperty(String name)
  {
    return getProperty(name);
  }

  /**
   * Only a value of "true", in any case, gives true; a missing value gives false.
   */
  boolean getBooleanProperty(String name)
  {
    return Boolean.valueOf(getProperty(name)).booleanValue();
  }

  /**
   * Integer.parseInt throws NumberFormatException for null too, so a missing or non-numeric value
   * yields 0, while "12" yields 12.
   */
  int getIntProperty(String name)
  {
    int value = 0;
    try { value = Integer.parseInt(getProperty(name)); } catch (NumberFormatException e) {
    }
    return value;
  }

  /**
   * Returns the live map, not a copy.
   */
  HashMap<String, Logger> getLoggerColl()
  {
    return loggerColl;
  }

  private void notifyListeners()
  {
    Enumeration listeners = propListeners.elements();
    while (listeners.hasMoreElements())
      try {
        // The event source is this manager's Class object, and the property name and both values
        // are null. A listener's exception is swallowed so the remaining listeners still run.
        PropertyChangeEvent event = new PropertyChangeEvent(getClass(), null, null, null);

        ((PropertyChangeListener)listeners.nextElement()).propertyChange(event);
      }
      catch (Exception e)
      {
      }
  }

  private void init()
  {
    String loggerName = null;
    Logger logger = null;
    Enumeration loggerNames = getLoggerNames();
    while (loggerNames.hasMoreElements()) {
      loggerName = (String)loggerNames.nextElement();
      logger = getLogger(loggerName);

      // Sets a null level when "<name>.level" is absent or unparsable.
      logger.setLevel(
        getLevelProperty(logger.getName() + ".level"));

      Handler[] handlers = logger.getHandlers();
      for (int i = 0; i < handlers.length; i++)
        logger.removeHandler(handlers[i]);
    }
    // During the first construction from the static block, logManager is not yet assigned, so this
    // step is skipped on that pass.
    if (logManager != null)
      Logger.getLogger("").handlers = getHandlersProperty("handlers");
    notifyListeners();
  }

  /**
   * The block runs after every static field above it is initialized, so the collections exist when
   * the constructor calls init. The manager class name comes from the "java.util.logging.manager"
   * property.
   */
  static
  {
    String managerClassName = VelviViaSystem.getProperty(
      "java.util.logging.manager");

    if (managerClassName != null) {
      try {
        logMgrClass = Class.forName(managerClassName).asSubclass(LogManager.class);
      }
      catch (ClassNotFoundException e) {
        System.err.println("Could not load Logmanager \"" + managerClassName + "\"");
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    if (logMgrClass == null)
      logManager = new LogManager();
    else
      try {
        logManager = (LogManager)logMgrClass.newInstance();
      }
      catch (Exception e)
      {
        // Runtime exceptions from instantiation are rethrown unchanged, and checked ones are
        // wrapped in Error.
        if ((e instanceof RuntimeException))
        {
          throw ((RuntimeException)e);
        }
        throw new Error(e.getMessage(), e);
      }
  }
}
