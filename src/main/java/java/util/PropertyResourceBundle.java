package java.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * PropertyResourceBundle is a type of ResourceBundle that manages resources for a locale using a property list read from an InputStream.
 */

public class PropertyResourceBundle extends ResourceBundle {
    private Properties properties;

    /**
     * Constructs a property resource bundle with an InputStream.
     */
    public PropertyResourceBundle(InputStream stream) throws IOException {
        super();
        this.properties = new Properties();
        // load() reads ISO-8859-1, so other characters in the bundle file must be backslash-u
        // escapes. The stream is not closed here.
        this.properties.load(stream);
    }

    /**
     * Return the object that exists under key or null if it doesn't exist.
     * 
     * @param key
     *            The key to look up the stored object with.
     */
    @Override
    public Object handleGetObject(String key) {
        // A missing key yields null, which lets ResourceBundle go on to the parent bundle.
        return this.properties.getProperty(key);
    }

    /**
     * Return an enumeration of the keys of this bundle and of its parent bundles.
     */
    @Override
    public synchronized Enumeration<String> getKeys() {
        Hashtable temp = this.properties;
        if (parent == null) return temp.keys();

        // Merge the parent's keys with the local ones into one set.
        Hashtable ht = new Hashtable();
        // shared placeholder value
        Object cs = new Object();
        // put the parent keys in an unordered collection
        Enumeration k = parent.getKeys();
        // Keys are collected as Hashtable keys, so a key present both here and in a parent appears
        // once, in unspecified order.
        while (k.hasMoreElements())
            ht.put((String) k.nextElement(), cs);

        k = temp.keys();

        while (k.hasMoreElements()) {
            ht.put((String) k.nextElement(), cs);
        }
        return ht.keys();
    }
}
