package javax.sql;

import java.sql.SQLException;
import java.util.EventObject;

/**
 * A ConnectionEvent indicates that a ConnectionEventListener is being notified that 
 * an event has just occured.
 */
public class ConnectionEvent extends EventObject {

   private static final long serialVersionUID = -4843217645290030002L;

   /**
    * Stays null when the one-argument constructor is used, so getSQLException returns null for
    * events not caused by an error.
    */
   private SQLException sqlException;

   /**
    * Construct a ConnectionEvent.
    * 
    * @param connection 
    *   The connection that is causing the event to occur.
    */   
   public ConnectionEvent(PooledConnection connection) {
      // EventObject keeps the connection as the source returned by getSource(), and rejects a null
      // connection with IllegalArgumentException.
      super(connection);
   }

   /**
    * Construct a ConnectionEvent.
    * 
    * @param connection 
    *   The connection that is causing the event to occur.
    *    
    * @param sqlException
    *   SQLException indicating an error that has just occured. Usually this is the SQLException 
    *   thrown by the connection. 
    */
   public ConnectionEvent(PooledConnection connection, SQLException sqlException) {
      super(connection);
      this.sqlException = sqlException;
   }

   /**
    * Return the SQLException that is causing this ConnectionEvent
    * 
    * @return
    *   SQLException indicating an error that has just occured. Usually this is the SQLException
    *   thrown by the pooledconnection's connection.
    */
   public SQLException getSQLException( ) {
      return this.sqlException;
   }

}
