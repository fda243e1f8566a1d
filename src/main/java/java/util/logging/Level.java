/*
 * Represents named integer severities for logging. Every constructed Level, whether predefined,
 * subclassed or created on demand, appends itself to a shared static registry. parse resolves a
 * string through that registry, either by name or, for numeric strings, by value, and registers a
 * new level for any unseen number. Equality and hashing use only the integer value, and
 * readResolve maps deserialized objects back onto the registered instances.
 */
package java.util.logging;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public class Level
  implements Serializable
{
  private static final long serialVersionUID = -8176160795706313070L;
  /**
   * The predefined levels and those made by getIntLevel all use this bundle name, whereas levels
   * built with the two-argument constructor have none.
   */
  private static final String BUNDLE_NAME = "COM.velvivia.util.logging.resources";
  /**
   * This must be initialized before the constants below, because static initializers run in
   * textual order and each constructor adds to this Vector.
   */
  private static Vector levels = new Vector();
  /**
   * ALL is the lowest possible int, so it passes every threshold, and OFF is the highest.
   */
  public static final Level ALL = new Level("ALL", Integer.MIN_VALUE, "COM.velvivia.util.logging.resources");
  public static final Level SEVERE = new Level("SEVERE", 1000, "COM.velvivia.util.logging.resources");
  public static final Level WARNING = new Level("WARNING", 900, "COM.velvivia.util.logging.resources");
  public static final Level INFO = new Level("INFO", 800, "COM.velvivia.util.logging.resources");
  public static final Level CONFIG = new Level("CONFIG", 700, "COM.velvivia.util.logging.resources");
  public static final Level FINE = new Level("FINE", 500, "COM.velvivia.util.logging.resources");
  public static final Level FINER = new Level("FINER", 400, "COM.velvivia.util.logging.resources");
  public static final Level FINEST = new Level("FINEST", 300, "COM.velvivia.util.logging.resources");
  public static final Level OFF = new Level("OFF", Integer.MAX_VALUE, "COM.velvivia.util.logging.resources");

  private String name = null;
  int value = 0;
  private String resourceBundleName;

  protected Level(String name, int value)
  {
    this(name, value, null);
  }

  protected Level(String name, int value, String resourceBundleName)
  {
    this.name = name;
    this.value = value;
    this.resourceBundleName = resourceBundleName;
    // No duplicate check is made, so when several levels share a name or value, lookups return the
    // one registered first.
    levels.addElement(this);
  }

  public String getResourceBundleName()
  {
    return resourceBundleName;
  }

  public String getName() {
    return name;
  }

  /**
   * Falls back to the plain name when there is no bundle name or when the bundle or key is
   * missing.
   */
  public String getLocalizedName()
  {
    String localized = null;
    String result = null;
    if (resourceBundleName != null) {
      try {
        localized = ResourceBundle.getBundle(resourceBundleName).getString(name);
        if (localized != null)
          result = localized;
        else {
          result = name;
        }
      }
      catch (MissingResourceException e) {
        result = name;
      }
    }
    else {
      result = name;
    }
    return result;
  }

  public final String toString() {
    return name;
  }

  public final int intValue() {
    return value;
  }

  /**
   * The name is ignored, so a custom level with value 800 equals INFO, and hashCode agrees because
   * it returns the same value.
   */
  public boolean equals(Object other)
  {
    boolean equal = false;
    if ((other instanceof Level)) {
      Level otherLevel = (Level)other;
      if (value == otherLevel.intValue()) equal = true;
    }
    return equal;
  }

  public int hashCode()
  {
    return value;
  }

  /**
   * Numeric text is tried first. "800" finds INFO, "INFO" finds it by name, "info" throws
   * IllegalArgumentException because matching is case-sensitive, and "1234" creates and registers
   * a level named "1234".
   */
  public static Level parse(String name)
    throws IllegalArgumentException
  {
    boolean isName = false; int intValue = 0;
    Level result = null;
    if (name == null) throw new NullPointerException();
    try { intValue = Integer.parseInt(name); } catch (NumberFormatException e) {
      isName = true;
    }
    if (isName) result = getNameLevel(name); else
      result = getIntLevel(intValue);
    return result;
  }

  /**
   * The name check keeps a deserialized custom level from collapsing into a different registered
   * level that shares its value.
   */
  private Object readResolve()
    throws ObjectStreamException
  {
    Level known = getIntLevel(value);
    if (known.name.equals(name)) {
      return known;
    }
    return this;
  }

  /**
   * Performs a linear scan in registration order.
   */
  private static Level getNameLevel(String name)
  {
    Level found = null;
    for (int i = 0; i < levels.size(); i++) {
      Level candidate = (Level)levels.get(i);
      if (candidate.getName().equals(name)) {
        found = candidate;
        break;
      }
    }
    if (found == null) throw new IllegalArgumentException("Bad level \"" + name + "\"");
    return found;
  }

  /**
   * For a value such as 650 with no match, the level created here has the name "650".
   */
  private static Level getIntLevel(int value)
  {
    Level found = null;
    for (int i = 0; i < levels.size(); i++) {
      Level candidate = (Level)levels.get(i);
      if (candidate.intValue() == value) {
        found = candidate;
        break;
      }
    }
    if (found == null) {
      // Unknown numeric levels are created and registered on demand
      found = new Level(String.valueOf(value), value, "COM.velvivia.util.logging.resources");
    }
    return found;
  }
}
