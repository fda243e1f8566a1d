package javax.sql;

import java.util.EventObject;

/**
 * RowSetEvent is sent whenever a row is added into or removed from a rowset or when the rowset has been changed.
 */

public class RowSetEvent extends EventObject {

   private static final long serialVersionUID = -1875450876546332005L;
   
   /**
    * Constructs RowSetEvent.
    * 
    * @param rowSet
    *   the rowset that causes the event to occur.
    */
   public RowSetEvent(RowSet rowSet) {
      // The rowset becomes the source returned by getSource(); a null rowset throws
      // IllegalArgumentException.
      super(rowSet);
   }
}
