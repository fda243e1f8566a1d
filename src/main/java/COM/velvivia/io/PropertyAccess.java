/*
 * Looks up one system property as a PrivilegedAction.
 */
package COM.velvivia.io;

import java.security.PrivilegedAction;

public class PropertyAccess implements PrivilegedAction 
{
  private String prop;
  public PropertyAccess(String prop) { 
    this.prop = prop; 
  }

  public Object run() { 
    // Null when the property is unset.
    return System.getProperty(prop);
  }
}
