/*
 * Names a serialization permission through BasicPermission; both constructors pass only the name
 * on, and neither assigns actions.
 */
package java.io;

import java.security.BasicPermission;

 public final class SerializablePermission extends BasicPermission
   { 
      String actions;
      private static final long serialVersionUID = 8537212141160296410L;
 
      public SerializablePermission(String name)  {
      	 super (name);
      	 }

      public SerializablePermission(String name,String actions)  {
      	 super(name);
      	 }
   };
