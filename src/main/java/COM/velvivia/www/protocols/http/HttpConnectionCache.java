/*
 * Keeps idle HTTP connections for reuse by endpoint and disconnects any left unused for five
 * seconds. Each entry is linked into two doubly linked lists: a per-endpoint list whose head is
 * stored in endpoint_hash, and a global list running from tm_head (oldest) to tm_tail. put links
 * an entry into both, remove(Endpoint) unlinks the newest entry for an endpoint, and a daemon
 * Checker thread expires entries from the oldest end. All of this shared state is changed only
 * while holding the endpoint_hash monitor.
 */
package COM.velvivia.www.protocols.http;

import java.util.HashMap;

class HttpConnectionCache
{
    /**
     * True while the entry is linked into both lists, so a second removal, or one racing the
     * Checker's expiry, returns false and leaves the links alone.
     */
    private boolean is_in;
    private HttpConnectionCache ep_next, ep_prev;
    private HttpConnectionCache tm_next, tm_prev;
    private HttpConnection connection;
    private long time_stamp;

    private static final int TIME_OUT = 5 * 1000; // 5 Seconds.

    /**
     * Maps each Endpoint to its newest cached entry; its monitor also guards every link and static
     * field and is what the Checker waits on.
     */
    private static final HashMap endpoint_hash = new HashMap();
    private static HttpConnectionCache tm_head;
    private static HttpConnectionCache tm_tail;
    /**
     * Null when no expiry thread runs; the Checker resets it when the time list empties, so the
     * next put starts a fresh thread.
     */
    private static Checker checker;

    private HttpConnectionCache(HttpConnection connection)
    {
      this.connection = connection;
    }
    
    boolean remove()
    {
        synchronized(endpoint_hash) {
          if(is_in) {
            is_in = false;
            HttpConnectionCache ep_prev = this.ep_prev;
            HttpConnectionCache ep_next = this.ep_next;
            if(ep_prev != null) {
              ep_prev.ep_next = ep_next;
              if(ep_next != null)
                ep_next.ep_prev = ep_prev;
            } else {
              // Update the start of the linked list...
              if(ep_next != null) {
                ep_next.ep_prev = null;
                endpoint_hash.put(ep_next.connection.ep, ep_next);
              } else
                endpoint_hash.remove(connection.ep);
            }
            
            HttpConnectionCache tm_prev = this.tm_prev;
            HttpConnectionCache tm_next = this.tm_next;    
            if(tm_prev != null) {
              tm_prev.tm_next = tm_next;
              if(tm_next != null)
                tm_next.tm_prev = tm_prev;
              else
                tm_tail = tm_prev;
            } else {
              // Update the linked list...
              if(tm_next != null) {
                tm_next.tm_prev = null;
                tm_head = tm_next;
              } else {
                tm_head = tm_tail = null;
              }
              // Only removing the oldest entry changes the Checker's deadline, so it is woken to
              // recompute its wait or to exit if the list is now empty.
              endpoint_hash.notify(); // Kick the time thread now...
            }
            return(true);
          } else
            return(false);
        }
    }

    void put()
    {
        Endpoint ep = connection.ep;

        synchronized(endpoint_hash) {
      
            HttpConnectionCache tail = tm_tail;
            // New entries go in front of the endpoint's list, so remove(Endpoint) returns the most
            // recently cached connection.
            HttpConnectionCache head = (HttpConnectionCache)endpoint_hash.get(ep);
            this.ep_next = head;
            this.ep_prev = null;
            this.tm_prev = tail;
            this.tm_next = null;
            this.time_stamp = System.currentTimeMillis();
            
            if(head != null) {
              ep = head.connection.ep;
              connection.ep = ep;
              // Share the existing head's endpoint object as the hash key...
              head.ep_prev = this;
            }
            
            endpoint_hash.put(ep, this);
      
            // Update the tail...
            if(tail == null)
              tm_head = this;
            else
              tail.tm_next = this;
            tm_tail = this;
            this.is_in = true;
            
            if(checker == null) {
              checker = new Checker();
              Thread thread = new Thread(checker);
              thread.setDaemon(true);
              thread.start();
            }
        }
    }

    static HttpConnectionCache put(HttpConnection connection)
    {
        HttpConnectionCache result = new HttpConnectionCache(connection);
        result.put();
        return(result);
    }

    /**
     * Returns null when nothing is cached for ep; otherwise the connection, already taken out of
     * the cache.
     */
    static HttpConnection remove(Endpoint ep)
    {
        synchronized(endpoint_hash) {
          HttpConnectionCache head = (HttpConnectionCache)endpoint_hash.get(ep);
          return(head != null && head.remove() ? head.connection : null);
        }
    }

    static class Checker implements Runnable
    {
        public void run()
        {
            while(true) {
              HttpConnectionCache head;
              // An expired connection is disconnected only after this block ends, so closing it
              // never holds the cache lock.
              synchronized(endpoint_hash) {
                head = tm_head;
                if(head == null) {
                  checker = null;
                  return;
                } else {
                  // Milliseconds until the oldest entry turns five seconds old: stamped at 1000
                  // and checked at 3000 gives 1000 - 3000 + 5000 = 3000.
                  long delta_time = head.time_stamp - System.currentTimeMillis();
                  delta_time += TIME_OUT;
                  // A value above TIME_OUT means the clock reads earlier than the stamp, so the
                  // entry is expired at once rather than waited on.
                  if(delta_time <= 0 || delta_time > TIME_OUT) {
                    head.is_in = false;
                    HttpConnectionCache ep_next = head.ep_next;
                    HttpConnectionCache ep_prev = head.ep_prev;
                    if(ep_prev != null) {
                      ep_prev.ep_next = ep_next;
                      if(ep_next != null)
                        ep_next.ep_prev = ep_prev;
                    } else if(ep_next != null) {
                      ep_next.ep_prev = null;
                      endpoint_hash.put(ep_next.connection.ep, ep_next);
                    } else
                      endpoint_hash.remove(head.connection.ep);
                    
                    HttpConnectionCache tm_next = head.tm_next;
                    tm_head = tm_next;
                    if(tm_next != null)
                      tm_next.tm_prev = null;
                    else
                      tm_tail = null;
                  } else {
                    // After waking by timeout or notify, the loop rereads tm_head, since the old
                    // head may have been removed meanwhile.
                    try { endpoint_hash.wait(delta_time); }
                    catch(InterruptedException ignored){}
                    head = null; // Don't close the connection...
                  }
                }
              }
              
              // Null means the connection stays cached.
              if(head != null)
                head.connection.disconnect();
            }
        }
    }
}
