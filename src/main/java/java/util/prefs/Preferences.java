/*
 * Defines the abstract preference-node API and the static entry points that find root nodes. A
 * class initializer picks one PreferencesFactory and stores it in a shared static field: the class
 * named by the java.util.prefs.PreferencesFactory system property, or the default class if that
 * property is unset. userRoot and systemRoot check the preferences permission when a
 * SecurityManager is installed, then ask that factory for a root. The package-node helpers turn a
 * Class into an absolute path and call node on the chosen root, while importPreferences hands a
 * stream and the same factory to an XML importer.
 */
package java.util.prefs;

import COM.velvivia.util.prefs.PreferencesXMLImporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Permission;

public abstract class Preferences
{
    // Constants
    public final static int MAX_KEY_LENGTH   = 80;
    /**
     * Nothing in this class checks keys, values or node names against these limits; they are only
     * published for implementations.
     */
    public final static int MAX_VALUE_LENGTH = 8192;
    public final static int MAX_NAME_LENGTH  = 80; 

    /**
     * Checked by userRoot and systemRoot, and only while a SecurityManager is installed.
     */
    private static final Permission preferencePermission = new RuntimePermission("preferences");

    /**
     * Assigned once by the static initializer and read by every static method; if loading fails
     * the class never finishes initializing, so no caller sees it null.
     */
    private static PreferencesFactory prefFactory;
    private static final String defaultPrefsFactory ="java.util.prefs.DefaultPreferenceFactory";

    static
    {
        String prefFactoryClass = System.getProperty("java.util.prefs.PreferencesFactory");

        // With the property unset the default factory is used; any exception on that path,
        // including a failed cast, becomes a RuntimeException that carries no cause.
        if (prefFactoryClass == null)
        {
            try
            {
                // Passing false defers the loaded class's static initialization until newInstance;
                // the system class loader is used whatever loader the caller has.
                prefFactory = (PreferencesFactory) Class.forName(defaultPrefsFactory, false,ClassLoader.getSystemClassLoader()).newInstance();
		    }
		    catch(Exception e)
		    {
		        throw new RuntimeException("Could not able to load the default Preference factory "+defaultPrefsFactory);
		    }
        }
        else
        {
            try
            {
                // Only the three reflection exceptions below are wrapped; a named class that is
                // not a PreferencesFactory fails the cast with a ClassCastException that
                // propagates unwrapped.
                prefFactory = (PreferencesFactory) Class.forName(prefFactoryClass, false,ClassLoader.getSystemClassLoader()).newInstance();
            }
            catch(ClassNotFoundException cnfe)
            {
                // Surfaces as an ExceptionInInitializerError to the first user of Preferences.
                throw new RuntimeException("Could not able to load the Preference factory "+prefFactoryClass, cnfe);
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                // Surfaces as an ExceptionInInitializerError to the first user of Preferences.
                throw new RuntimeException("Could not able to load the Preference factory "+prefFactoryClass, e);
            }
        }
    }

    protected Preferences()
    {
    }

    /**
     * Goes through userRoot, so the permission check runs before any node lookup.
     */
    public static Preferences userNodeForPackage(Class<?> pack)
    {
        return retrieveNodePackage(pack, userRoot());
    }



    public static Preferences systemNodeForPackage(Class<?> pack)
    {
        return retrieveNodePackage(pack, systemRoot());
    }



    public static Preferences userRoot()
    {
        SecurityManager security = System.getSecurityManager();

        if(security!=null)
        {
            security.checkPermission(preferencePermission);
        }

        return prefFactory.userRoot();
    }



    /**
     * Same permission as userRoot; only the factory method differs.
     */
    public static Preferences systemRoot()
    {
        SecurityManager security = System.getSecurityManager();

        if (security != null)
        {
            security.checkPermission(preferencePermission);
        }

        return prefFactory.systemRoot();
    }


    public abstract void put(String key, String value);
    public abstract String get(String key, String def);
    public abstract void remove(String key);
    public abstract void clear() throws BackingStoreException;
    public abstract void putInt(String key, int value);
    public abstract int getInt(String key, int def);
    public abstract void putLong(String key, long value);
    public abstract long getLong(String key, long def);
    public abstract void putBoolean(String key, boolean value);
    public abstract boolean getBoolean(String key, boolean def);
    public abstract void putFloat(String key, float value);
    public abstract float getFloat(String key, float def);
    public abstract void putDouble(String key, double value);
    public abstract double getDouble(String key, double def);
    public abstract void putByteArray(String key, byte[] value);
    public abstract byte[] getByteArray(String key, byte[] def);
    public abstract String[] keys() throws BackingStoreException;
    public abstract String[] childrenNames() throws BackingStoreException;
    public abstract Preferences parent();
    public abstract Preferences node(String pathName);
    public abstract boolean nodeExists(String pathName) throws BackingStoreException;
    public abstract void removeNode() throws BackingStoreException;
    public abstract String name();
    public abstract String absolutePath();
    public abstract boolean isUserNode();
    public abstract String toString();
    
    public abstract void flush() throws BackingStoreException;
    public abstract void sync() throws BackingStoreException;
    
    public abstract void addPreferenceChangeListener(PreferenceChangeListener pcl);
    public abstract void removePreferenceChangeListener(PreferenceChangeListener pcl);
    public abstract void addNodeChangeListener(NodeChangeListener ncl);
    public abstract void removeNodeChangeListener(NodeChangeListener ncl);
    
    public abstract void exportNode(java.io.OutputStream os) throws java.io.IOException, java.util.prefs.BackingStoreException;
    public abstract void exportSubtree(java.io.OutputStream os) throws java.io.IOException, java.util.prefs.BackingStoreException;
    
    
    /**
     * Parsing is delegated to PreferencesXMLImporter, which receives the shared factory rather
     * than a particular node.
     */
    public static void importPreferences(InputStream is) throws java.io.IOException,java.util.prefs.InvalidPreferencesFormatException
    {
        PreferencesXMLImporter xmlImporter = new PreferencesXMLImporter();
        xmlImporter.importPreferences(is,prefFactory);
        return;
    }
    
    /**
     * Example: a class named com.example.app.Main has its last dot before Main, giving
     * /com/example/app; a class with no dot in its name maps to /<unnamed>. Either way the path
     * begins with a slash.
     */
    private static  Preferences retrieveNodePackage(Class<?> pack, Preferences prefs)
    {
        String packageFullName =  pack.getName();
        int classNameIndex =  packageFullName.lastIndexOf('.');
        String packageName;
        
        if(classNameIndex == -1)
        {
            packageName = "/<unnamed>";
        }
        else
        {
             packageName = "/"+packageFullName.substring(0, classNameIndex).replace('.', '/');
        }

        return prefs.node(packageName);
    }

}
