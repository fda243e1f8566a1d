/*
 * Holds one key/value pair whose key is fixed at construction, while setValue overwrites the
 * value.
 */
package COM.velvivia.util.prefs;

/**
 * One preference of a node in DefaultPreferences' store: a key and its
 * value, the value replaceable in place.
 */
public class PreferencesData {

    private final String key;
    /**
     * The only mutable field, so every holder of this instance sees the change setValue makes.
     */
    private String value;

    public PreferencesData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
