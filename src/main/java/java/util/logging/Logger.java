/*
 * Named loggers form a tree by dotted name under a root named "", and the LogManager holds each
 * named logger created here by name. A convenience call such as info or logp checks the level
 * against this logger or its nearest ancestor with a level. It then builds a LogRecord with a
 * source class and method, taken from the call stack when not given, and a resource bundle, and
 * hands it to log(LogRecord). That method applies the filter and publishes to ancestor handlers,
 * climbing while each allows parent handlers, and last to this logger's own handlers.
 * Configuration setters run LogManager's access check, which anonymous loggers skip for all but
 * setParent.
 */
package java.util.logging;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class Logger {
    private String loggerName;
    private String resourceBundleName;
    private ResourceBundle resourceBundle;
    private Level level;
    private Filter filter;
    /**
     * Package-visible so the static block can swap root's vector for the handlers named by the
     * LogManager "handlers" property.
     */
    Vector handlers;
    private boolean useParentHandlers;
    private Logger parent;
    /**
     * Loggers whose parent link points here, kept so findLoggerChild can move existing descendants
     * under a newly created intermediate logger; anonymous loggers never appear in it.
     */
    private Vector childLoggers;
    /**
     * False only for anonymous loggers: then setFilter, setLevel, addHandler, removeHandler and
     * setUseParentHandlers skip LogManager's access check.
     */
    private boolean enforce_checks = true;
    static final String LEVEL_PROPERTY = ".level";
    static final String HANDLER_PROPERTY = "handlers";
    /**
     * Runs before global and the static block; getLogger("") takes the branch that never reads
     * root, which is still null here.
     */
    private static Logger root = getLogger("");
    public static final Logger global;

    static {
        LogManager.getLogManager().addLogger(root);
        global = Logger.getLogger("global");
        global.setParent(root);
        LogManager lq = LogManager.getLogManager();
        Level rootLevel = lq.getLevelProperty(".level");
        // Root falls back to INFO when LogManager has no ".level" property.
        root.setLevel(rootLevel != null ? rootLevel:Level.INFO);
        root.handlers = lq.getHandlersProperty(HANDLER_PROPERTY);
    }

    protected Logger(String name, String resourceBundleName) {
        this.loggerName = name;
        // Loads the bundle at once, so a name ResourceBundle cannot find fails construction with
        // its MissingResourceException.
        setResourceBundleDet(resourceBundleName);
        childLoggers = new Vector();
        handlers = new Vector();
        useParentHandlers = true;
        if (this.loggerName != null && this.loggerName != "") {
            // Looks up the logger's name plus ".level", e.g. "com.app.level" for "com.app"; a null
            // name skips it, leaving level null so ancestors decide.
            this.level = LogManager.getLogManager().getLevelProperty(this.loggerName + LEVEL_PROPERTY);
        }
    }

    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public String getResourceBundleName() {
        return resourceBundleName;
    }

    public void setFilter(Filter newFilter) throws SecurityException {
        if (enforce_checks) {
            LogManager.getLogManager().checkAccess();
        }
        filter = newFilter;
    }

    public Filter getFilter() {
        return filter;
    }

    public void log(LogRecord record) {
        // The level is checked again here because records can also arrive directly; a filter
        // returning false drops the record before any handler sees it.
        if (isLoggable(record.getLevel()) == false) {
            return;
        }
        boolean loggable = false;
        if (filter != null) {
            loggable = filter.isLoggable(record);
        } else {
            loggable = true;
        }
        if (loggable == true) {
            // Ancestors publish before this logger, nearest first. An ancestor with
            // useParentHandlers false still publishes; the flag only stops the climb above it.
            // E.g. for child, then a, then root, with a's flag false, a's handlers get the record
            // and root's do not.
            if (useParentHandlers == true) {
                boolean recurse = true;
                Logger cur = this.getParent();
                while (cur != null && recurse == true) {
                    recurse = cur.useParentHandlers;
                    writeToHandlers(cur.getHandlers(), record);
                    cur = cur.getParent();
                }
            }
            if (handlers != null) {
                // Publishes from an array copy, so a handler that adds or removes handlers during
                // publishing does not change this pass.
                Handler[] x = getHandlers();
                writeToHandlers(x, record);
            }
        }
    }

    public void log(Level level, String msg) {
        if (isLoggable(level)) {
            // The two-argument createLogRecord walks the stack, so the record names the first
            // caller outside Logger as its source.
            createLogRecord(level, msg);
        }
    }

    public void log(Level level, String msg, Object param) {
        // A null param still becomes a one-element array holding null.
        log(level, msg, new Object[] {param});
    }

    public void log(Level level, String msg, Object[] param) {
        if (isLoggable(level)) {
            createLogRecord(level, msg, null, param);
        }
    }

    public void log(Level level, String msg, Throwable thrown) {
        if (isLoggable(level)) {
            createLogRecord(level, msg, thrown, null);
        }
    }

    public void logp(Level level, String srcClass, String srcMethod, String msg) {
        // The cast selects the Object overload, so the record gets a one-element array holding
        // null rather than no parameters; logrb does the same.
        logp(level, srcClass, srcMethod, msg, (Object) null);
    }

    public void logp(Level level, String srcClass, String srcMethod, String msg, Object param) {
        logp(level, srcClass, srcMethod, msg, new Object[] {param});
    }

    public void logp(Level level, String srcClass, String srcMethod, String msg, Object[] param) {
        if (isLoggable(level)) {
            createLogRecord(level, msg, null, param, srcClass, srcMethod);
        }
    }

    public void logp(Level level, String srcClass, String srcMethod, String msg, Throwable thrown) {
        if (isLoggable(level)) {
            createLogRecord(level, msg, thrown, null, srcClass, srcMethod);
        }
    }

    public void logrb(Level level, String srcClass, String srcMethod, String bundleName, String msg) {
        logrb(level, srcClass, srcMethod, bundleName, msg, (Object) null);
    }

    public void logrb(Level level, String srcClass, String srcMethod, String bundleName, String msg, Object param) {
        logrb(level, srcClass, srcMethod, bundleName, msg, new Object[] {param});
    }

    public void logrb(Level level, String srcClass, String srcMethod, String bundleName, String msg, Object[] param) {
        if (isLoggable(level)) {
            // The bundle name given here is stored in the record instead of this logger's own.
            createLogRecord(level, msg, null, param, srcClass, srcMethod, bundleName);
        }
    }

    public void logrb(Level level, String srcClass, String srcMethod, String bundleName, String msg, Throwable thrown) {
        if (isLoggable(level)) {
            createLogRecord(level, msg, thrown, null, srcClass, srcMethod, bundleName);
        }
    }

    public void entering(String srcClass, String srcMethod) {
        // The null literal resolves to the more specific Object[] overload, so the message is
        // plain "ENTRY" with no parameters.
        entering(srcClass, srcMethod, null);
    }

    public void entering(String srcClass, String srcMethod, Object param) {
        entering(srcClass, srcMethod, new Object[] {param});
    }

    public void entering(String srcClass, String srcMethod, Object[] param) {
        if (isLoggable(Level.FINER)) {
            String logString = "";
            logString = logString + "ENTRY";
            if (param != null) {
                for (int i = 0; i < param.length; i++) {
                    // One placeholder per argument, so two params give "ENTRY {0} {1}".
                    logString = logString + " {" + i + "}";
                }
            }
            createLogRecord(Level.FINER, logString, null, param, srcClass, srcMethod);
        }
    }

    public void exiting(String srcClass, String srcMethod) {
        // Only the Object overload fits, so a null result yields "RETURN" with an empty parameter
        // array.
        exiting(srcClass, srcMethod, null);
    }

    public void exiting(String srcClass, String srcMethod, Object result) {
        if (isLoggable(Level.FINER)) {
            String logString = "";
            logString = logString + "RETURN";
            Object[] param = new Object[0];
            if (result != null) {
                param = new Object[1];
                param[0] = result;
                logString = logString + " {0}";
            }
            createLogRecord(Level.FINER, logString, null, param, srcClass, srcMethod);
        }
    }

    public void throwing(String srcClass, String srcMethod, Throwable thrown) {
        if (isLoggable(Level.FINER)) {
            createLogRecord(Level.FINER, "THROW", thrown, null, srcClass, srcMethod);
        }
    }

    public void severe(String msg) {
        if (isLoggable(Level.SEVERE)) {
            createLogRecord(Level.SEVERE, msg);
        }
    }

    public void warning(String msg) {
        if (isLoggable(Level.WARNING)) {
            createLogRecord(Level.WARNING, msg);
        }
    }

    public void info(String msg) {
        if (isLoggable(Level.INFO)) {
            createLogRecord(Level.INFO, msg);
        }
    }

    public void config(String msg) {
        if (isLoggable(Level.CONFIG)) {
            createLogRecord(Level.CONFIG, msg);
        }
    }

    public void fine(String msg) {
        if (isLoggable(Level.FINE)) {
            createLogRecord(Level.FINE, msg);
        }
    }

    public void finer(String msg) {
        if (isLoggable(Level.FINER)) {
            createLogRecord(Level.FINER, msg);
        }
    }

    public void finest(String msg) {
        if (isLoggable(Level.FINEST)) {
            createLogRecord(Level.FINEST, msg);
        }
    }

    /**
     * A null level makes isLoggable defer to the nearest ancestor that has one.
     */
    public void setLevel(Level newLevel) throws SecurityException {
        if (enforce_checks) {
            LogManager.getLogManager().checkAccess();
        }
        level = newLevel;
    }

    public Level getLevel() {
        return level;
    }

    /**
     * This logger's own level decides when set. A root without a level acts as INFO. Otherwise the
     * nearest ancestor that has a level decides.
     */
    public boolean isLoggable(Level level) {
        if (getLevel() != null) {
            // Passes when the requested level's intValue is at or above the threshold's.
            if (level.intValue() >= getLevel().intValue()) {
                return true;
            }
            return false;
        } else {
            if (getName() != null && getName().equals("")) {
                if (level.intValue() >= Level.INFO.intValue()) {
                    return true;
                }
                return false;
            }
        }
        // E.g. "a.b" with no level, under "a" set to WARNING, rejects INFO and accepts SEVERE.
        Logger logger = getParent();
        while (logger != null) {
            Level pLevel = logger.getLevel();
            if (logger.getName().equals("") && pLevel == null) {
                pLevel = Level.INFO;
            }
            if (pLevel != null) {
                if (level.intValue() >= pLevel.intValue()) {
                    return true;
                }
                return false;
            }
            logger = logger.getParent();
        }
        // Reached only when the chain ends without any level and without a logger named "".
        return false;
    }

    public String getName() {
        return loggerName;
    }

    public void addHandler(Handler handler) throws SecurityException {
        if (enforce_checks) {
            LogManager.getLogManager().checkAccess();
        }
        handlers.addElement(handler);
    }

    public void removeHandler(Handler handler) throws SecurityException {
        if (enforce_checks) {
            LogManager.getLogManager().checkAccess();
        }
        handlers.removeElement(handler);
    }

    /**
     * Returns a new array each call; changing it leaves this logger's handlers as they are.
     */
    public Handler[] getHandlers() {
        return (Handler[]) handlers.toArray(new Handler[handlers.size()]);
    }

    public void setUseParentHandlers(boolean useParentHandlers) {
        if (enforce_checks) {
            LogManager.getLogManager().checkAccess();
        }
        this.useParentHandlers = useParentHandlers;
    }

    public boolean getUseParentHandlers() {
        return useParentHandlers;
    }

    public Logger getParent() {
        return parent;
    }

    public void setParent(Logger parent) {
        // Checks access for every logger, anonymous ones included, and moves only the link:
        // neither parent's childLoggers list is updated here.
        LogManager.getLogManager().checkAccess();
        this.parent = parent;
    }

    public static Logger getLogger(String name) {
        return getLogger(name, (String) null);
    }

    public static Logger getLogger(String name, String resourceBundleName) {
        LogManager lq = LogManager.getLogManager();
        // Looking the name up first makes each name map to one logger; an existing one without a
        // bundle adopts the given bundle, and a different bundle name throws
        // IllegalArgumentException.
        Logger logger = lq.getLogger(name);
        if (logger == null) {
            logger = new Logger(name, resourceBundleName);
            // A dotted name such as "a.b.c" hangs under its nearest prefix, a plain name goes
            // straight under root, and "" is the root itself with no parent.
            if (name.lastIndexOf(".") != -1) {
                registerLoggerInNamespace(name, logger);
            }
            else if (!name.equals("")) {
                logger.setParent(root);
                root.childLoggers.addElement(logger);
            }
            else {
                logger.setParent(null);
            }
            lq.addLogger(logger);
        } else {
            if (resourceBundleName != null) {
                if (logger.getResourceBundleName() == null) {
                    logger.setResourceBundleDet(resourceBundleName);
                } else if (logger.getResourceBundleName().equals(resourceBundleName) == false) {
                    throw new IllegalArgumentException(logger.getResourceBundleName() + " != " + resourceBundleName);
                }
            }
        }
        return logger;
    }

    public static Logger getAnonymousLogger() {
        return getAnonymousLogger(null);
    }

    public static Logger getAnonymousLogger(String resourceBundleName) {
        // The null name keeps it out of the LogManager and the namespace and skips the level
        // property lookup.
        Logger logger = new Logger(null, resourceBundleName);
        logger.enforce_checks = false;
        // Set directly, so setParent's access check does not run; root does not list it as a
        // child, so namespace re-parenting never moves it.
        logger.parent = root;
        return logger;
    }

    static Logger getRootLogger() {
        return root;
    }

    private void createLogRecord(Level level, String msg) {
        createLogRecord(level, msg, null, null);
    }

    private void createLogRecord(Level level, String msg, Throwable thrown, Object[] param) {
        // A new Throwable captures the current call stack, whose first frame is this method.
        Throwable thr =  new Throwable();
        StackTraceElement[] stacks = thr.getStackTrace();
        StackTraceElement nwStack;
        String s1 = null;
        String s2 = null;
        // Walk the stack to the first frame outside the Logger hierarchy
        if (stacks != null) {
            for (int i = 0; i < stacks.length; ++i) {
                nwStack = stacks[i];
                s1 = nwStack.getClassName();
                s2 = nwStack.getMethodName();
                Class clas = null;
                try {
                    // Class.forName uses this class's loader. A frame it cannot load ends the walk
                    // with that frame's names, as does the first class not assignable to Logger,
                    // with subclasses counting as Logger. E.g. Foo.bar calling info() passes this
                    // method, the two-argument one and info, then stops with s1 "Foo" and s2
                    // "bar".
                    clas = Class.forName(s1);
                } catch (Error | ClassNotFoundException | RuntimeException jre) {
                    break;
                }
                if (clas != null) {
                    if (Logger.class.isAssignableFrom(clas) == false) {
                        break;
                    }
                }
            }
        }
        createLogRecord(level, msg, thrown, param, s1, s2);
    }

    private void createLogRecord(Level level, String msg, Throwable thrown, Object[] param, String s1, String s2) {
        // Passes this logger's own bundle name, so the record carries it unless logrb supplied
        // another.
        createLogRecord(level, msg, thrown, param, s1, s2, resourceBundleName);
    }

    /**
     * The bundle name is stored as given. When logrb names another bundle, that bundle is loaded;
     * otherwise the ResourceBundle object comes from this logger or its nearest ancestor.
     */
    private void createLogRecord(Level level, String msg, Throwable thrown, Object[] param, String s1, String s2, String bundle) {
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(getName());
        record.setParameters(param);
        record.setResourceBundleName(bundle);
        // Any exception here, such as a bundle that cannot be found, is swallowed: the record
        // keeps the bundle name but gets no bundle object, and ancestors are not searched.
        try {
            // Use the requested bundle, or the nearest resource bundle up the parent chain
            ResourceBundle rb = resourceBundle;
            // Only a differing name triggers a load; the same name reuses the bundle loaded at
            // construction.
            if (bundle != null && !bundle.equals(resourceBundleName)) {
                rb = ResourceBundle.getBundle(bundle, Locale.getDefault(), ClassLoader.getSystemClassLoader());
            }
            Logger parentLogger = parent;
            while (rb == null && parentLogger != null) {
                rb = parentLogger.resourceBundle;
                parentLogger = parentLogger.parent;
            }
            if (rb != null) {
                record.setResourceBundle(rb);
            }
        } catch (Exception ex) {
            ;
        }
        record.setSourceClassName(s1);
        record.setSourceMethodName(s2);
        record.setThrown(thrown);
        log(record);
    }

    private void writeToHandlers(Handler[] h, LogRecord record) {
        if (h != null) {
            // Handlers publish in array order; a null array publishes nothing.
            for (int i = 0; i < h.length; i++) {
                h[i].publish(record);
            }
        } else {
            return;
        }
    }

    private void setResourceBundleDet(String resourceBundleName) {
        if (resourceBundleName != null) {
            resourceBundle = ResourceBundle.getBundle(resourceBundleName, Locale.getDefault(), ClassLoader.getSystemClassLoader());
        }
        // The constructor is the only caller passing null, leaving both fields null; getLogger
        // calls it only for a logger still without a bundle name.
        this.resourceBundleName = resourceBundleName;
    }

    private static boolean findLoggerParent(String name, Logger logger) {
        // getLogger creates a missing prefix logger, registering its own prefixes in turn, so the
        // result is never null here; creating "a.b.c" first thus also creates "a.b" and "a".
        Logger parentLogger = getLogger(name);
        if (parentLogger != null) {
            logger.setParent(parentLogger);
            parentLogger.childLoggers.addElement(logger);
            findLoggerChild(parentLogger, logger);
            return true;
        }
        return false;
    }

    /**
     * Moves the parent's children whose names start with the new logger's name and a dot under it.
     * Adding "a.b" moves "a.b.c" from under "a", but not "a.bc".
     */
    private static void findLoggerChild(Logger parent, Logger logger) {
        Vector childVector = parent.childLoggers;
        for (Enumeration e = childVector.elements(); e.hasMoreElements(); ) {
            Logger child = (Logger) e.nextElement();
            String childName = child.getName();
            // The name check skips the new logger itself, which the caller has just added to this
            // same list; null names are skipped too.
            if (childName != null && childName.equals(logger.getName()) == false) {
                if (childName.startsWith(logger.getName() + ".")) {
                    child.setParent(logger);
                    logger.childLoggers.addElement(child);
                    childVector.removeElement(child);
                }
            }
        }
    }

    private static void registerLoggerInNamespace(String name, Logger logger) {
        String s1 = name;
        // Strips one trailing segment per pass, so "a.b.c" tries "a.b" first.
        while (s1.lastIndexOf(".") != -1) {
            int where = s1.lastIndexOf(".");
            s1 = s1.substring(0, where);
            if (findLoggerParent(s1, logger) == true) {
                break;
            }
        }
        if (logger.getParent() == null) {
            logger.setParent(root);
            root.childLoggers.addElement(logger);
            findLoggerChild(root, logger);
        }
    }
}
