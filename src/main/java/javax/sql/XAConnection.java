package javax.sql;

/**
 * This interface represents the physical connection to a data source participating in distributed transactions. 
 * 
 * XA Connections are used to support distributed transactions.
 */

public interface XAConnection extends PooledConnection {

}
