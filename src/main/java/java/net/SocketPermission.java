package java.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.StringTokenizer;

/*  SocketPermission class is a permission to specify the ability
 *  to connect, listen, accept, or resolving hostname on the specified host
 *  and port. Four permissions are specified 
 *      connect
 *      listen
 *      accept
 *      resolve
 *  resolve is always added to the permissions given in the action list.
 *  The Actions field is a comma-separated list. The Name field is a host,
 *  which may start with the "*" wildcard, optionally followed by ":" and
 *  a port number or a "a-b" port range. An empty name means localhost.
 */
public final class SocketPermission extends Permission 
                    implements Serializable {
    private static final long serialVersionUID = -7204263841984476862L;

    /*  permission is represented by integer mask */
    transient int mask;
    /*  String action */
    private String actions;
    /*  canonical name */
    private transient String cname;
    /*  true if the host name starts with the "*" wildcard */
    private transient boolean wildcard;
    /*  true if parameter name is invalid */
    private transient boolean invalid;
    /*  store all IP's for cname */
    private transient InetAddress addresses[];
    /*  port range */
    private transient int port_range[] = {PORT_MIN,PORT_MAX};
    /*  hash code */
    private transient int stored_hashcode;

    /*  0x01 for connect, 0x02 for listen, 0x04 for accept, 
     *  0x08 for resolve
     */
    private static final int CONNECT = 1;
    private static final int LISTEN = 2;
    private static final int ACCEPT = 4;
    private static final int RESOLVE = 8;

    /*  the four allowable actions and their numerical relationships */ 
    private static final String[] allowable_actions = {"connect","listen",
                                        "accept","resolve"};
    private static final int[] actions_mask_arr = { CONNECT, LISTEN, 
                                            ACCEPT, RESOLVE };

    /*  wildcard str is the only thing valid for host name segment */
    private static final String WILD_DOMAIN_STR = "*";
    /*  separator str for domain name segment */
    private static final String SEPERATOR_DOMAIN_STR = ".";
    /*  default host name str, assumed to be localhost */
    private static final String DEFAULT_HOST_STR = "localhost";
    /*  default minimum port number */
    private static final int PORT_MIN = 0;
    /*  default maximum port number, 65535, as required by java.net */
    private static final int PORT_MAX = 65535;
    /*  str sparator for port */
    private static final String PORT_DELIM_STR = ":";
    /*  str seperator for port range */
    private static final String PORT_BOUNDS_DELIM_STR = "-";
    /*  delim string, either "." or ":" is used for IP boundary */
    private static final String IP_DELIMS_STR = ".:";

   /**
    * creates a new SocketPermission with host name "name", and
    * action list string
    * @param name the name of the socket including the host name and port number
    * @param actions the actions to be allowed by the permission.
    */ 
    public SocketPermission(String name, String actions) {
        // The superclass receives "localhost" in place of an empty name, and a null name throws
        // NullPointerException before any parsing runs.
        super(SocketPermission.getImpliedName(name));
        // getMask runs before init, so bad actions throw before the host or ports are parsed. The
        // actions field stays null here and getActions later rebuilds it from the mask, so
        // "CONNECT" reads back as "connect,resolve".
        init(actions, getMask(actions));
    }

   /**
    * compares this SocketPermission object to a given object, two permissions
    * are the same if the names, port ranges and permission masks are equal. 
    * @param obj the object to compare to this object
    * @return true if the specified object is equal to this object
    */
    public boolean equals(Object obj) { 
        if (this == obj)
            return true;
        if ((obj instanceof SocketPermission) == false) /* obj is other type */
            return false;
        SocketPermission that = (SocketPermission)obj;
        // Names are compared exactly as given, so "localhost" and "LOCALHOST" are unequal even
        // when they resolve to the same host.
        if (this.getName().equals(that.getName()) &&
            this.port_range[0] == that.port_range[0] &&
            this.port_range[1] == that.port_range[1] &&
            this.mask == that.mask ) {
            return true;
        } else {
            return false;
        }
    }
    
   /**
    * gets the name of actions allowed and held by this permission instance.
    * @return the action string. 
    */
    public String getActions () {
        // The actions string is built once and then reused. It follows the order of
        // allowable_actions, not the order the caller gave, so mask 0x0B gives
        // "connect,listen,resolve".
        if (actions != null) 
			return actions;
        boolean printed = false;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < actions_mask_arr.length ; i++ )
            if ((mask & actions_mask_arr[i]) != 0) {
                if (printed)
                    buffer.append(",");
                buffer.append(allowable_actions[i]);
                printed = true;                 
            }
        actions =  buffer.toString();
        return actions;
    }

   /**
    * returns the hashcode for this object.
    * @return the hashcode for this SocketPermission
    */   
    public int hashCode() {
        // The hash is fixed in init. Wildcard names hash by their full name and other names by
        // cname, their host, so equal names always give equal hashes.
        return stored_hashcode;
    }

   /**
    * returns a new PermissionCollection object where all 
    * SocketPermission objects 
    * can be added to while guaranteeing all of those added permissions are of 
    * the same type and homogeneous.
    * @return the new SocketPermissionCollection
    */
    public PermissionCollection newPermissionCollection() {
        return new SocketPermissionCollection();
    }

   /**
    * returns the mask existed for this permission instance.
    * @return the mask
    */
    int getMask() {
        return mask;
    }

   /**
    * implies permission for this instance. any action in parameter 
    * "permission" must be in the current action list and its port range
    * must lie within the current port range; the hosts are then compared
    * by impliesIgnoreMask.
    * @param permission the permission to be checked
    * @return return if current permission implies the permission is
    */
    public boolean implies(Permission permission) {
        if (permission instanceof SocketPermission == false)
            return false;
        if (this.equals(permission)) 
            return true;
        SocketPermission that = (SocketPermission) permission;
        // Every action bit of that must be set in this. For example, 0x0B (connect,listen,resolve)
        // covers 0x09 but not 0x0D. The port range of that must also lie inside this range.
        if ( (this.mask & that.mask) != that.mask ||
            this.port_range[0] > that.port_range[0] || 
            this.port_range[1] < that.port_range[1] )
            return false;
        return this.impliesIgnoreMask(that);
    }

   /**
    * implies permission for this instance without checking actions.
    * @param permission the permission to be checked
    * @return return if current permission implies the permission is
    */
    boolean impliesIgnoreMask(SocketPermission that) {

        // This is also the test SocketPermissionCollection uses, where the action bits of several
        // entries are combined. Only hosts and ports are checked here.
        if (this == that)
            return true;
        /*  if one of them is invalid, then return false */
        if ( this.invalid || that.invalid || this.port_range[0] > that.port_range[0] || 
            this.port_range[1] < that.port_range[1] )
            return false;
        /*  a wildcard host implies every host ending with its suffix, and is not looked up */
        if ( this.wildcard )
            return (this.cname != null) && (that.cname != null) && that.cname.endsWith(this.cname);
        /*  compare IP addresses */
        getIP();
        // A failed lookup of this host marks this permission invalid. A failed lookup of that host
        // only leaves its addresses null.
        if (invalid)
            return false;
        that.getIP();
        if (this.addresses != null && this.addresses.length == 1)
            if (that.addresses != null)
                for( int i = 0 ; i < that.addresses.length ; i++)
                    if ( this.addresses[0].equals(that.addresses[i]) )
                        return true;

        // A host with several addresses implies that host if any address of each side is equal.
        if (this.addresses != null && that.addresses != null) {
            for (int i = 0; i < that.addresses.length; i++)
                for (int j = 0; j < this.addresses.length; j++) 
                    if (this.addresses[j].equals(that.addresses[i]))
                        return true;
        } else
            return false;
        /*  not the same */
        return false;
    }
    
    /* 
     *  init: set up the mask, canonical name, wildcard, hash code and
     *  port range from the name str
     *  input: mask - action code int
     */
    private void init (String actions, int mask) {
        // A fresh array is used, so a deserialized object never shares the range with another
        // object. A name without ":port" keeps the full 0 to 65535 range.
        port_range = new int[2];
        port_range[0] = PORT_MIN;
        port_range[1] = PORT_MAX;
        this.mask = mask;
        // cname and wildcard must be set before the hash is taken on the next line.
        getCanonName();
        stored_hashcode = ((cname == null)||(wildcard) ? this.getName():cname).hashCode();
        // Ports are parsed last. A bad range throws IllegalArgumentException from the constructor.
        getPorts();
    }
    
    /*  getIP: looks up all the addresses of the canonical name
     *  a failed lookup sets invalid to true 
     */
    private InetAddress[] getIP () {
        // Only a successful lookup is cached. After a failure, addresses stays null and the next
        // call looks the host up again.
        if (addresses != null)
            return addresses;
        if ( cname != null ) {
            try {
                addresses = InetAddress.internalGetAllByName(cname);
            } catch (UnknownHostException e) {
                invalid = true;
            }
        }
        return addresses;
    }

    /* 
     *  getCanonName: from its name to get the canonical name, for a wildcard
     *  name this is the part after the "*". Thrown IllegalArgumentException
     *  if the wildcard is misplaced
     */
    private void getCanonName () {
        if (cname != null)
            return;
        // The delimiters "." and ":" come back as tokens. For "*.a.b:80" the tokens are "*", ".",
        // "a", ".", "b", then ":" stops the scan, which leaves cname ".a.b".
        StringTokenizer tokenizer = new StringTokenizer(this.getName(), 
                                        IP_DELIMS_STR, true );
        boolean first = true;
        StringBuffer buffer = null;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if ( token.equals(":") )
                break;
            // The append comes before the "*" test, so the star itself never enters the buffer and
            // only the suffix after it does.
            if ( wildcard )
                buffer.append(token);
            // "*" is allowed only as the very first token. "a.*" throws here, and "*x.b" or "**"
            // throw from the startsWith branch.
            if ( token.equals(WILD_DOMAIN_STR) ) {
                if (first) {
                    wildcard = true;
                    buffer = new StringBuffer();
                } else
                    throw new IllegalArgumentException("invalid host wildcard specification");
            } else if (token.startsWith(WILD_DOMAIN_STR)){
                throw new IllegalArgumentException("invalid host wildcard specification");
            }
            first = false;
        }
        // Without a wildcard the buffer is never created, and cname is the name without its ports.
        int ports = this.getName().indexOf(PORT_DELIM_STR);
        if( buffer == null)
            cname = ports < 0 ? this.getName() : this.getName().substring(0, ports);
        else 
            cname = buffer.toString();
        return;
    }

    /*  static method to get the mask for the given action str,
     *  0x01 - connect, 0x02 - listen, 0x04 - accept, 0x08 - resolve
     *  resolve is always added; unknown actions or misplaced commas throw
     *  IllegalArgumentException
     */
    private static int getMask(String actions) {
        if ( actions == null )
            throw new NullPointerException("action can't be null");
        else if ( actions.length() == 0 )
            throw new IllegalArgumentException("action can't be empty");
        // A single leading comma is dropped, so ",connect" is accepted.
        char[] values = { ',' };
        String value_str = new String( values );
        String str = actions.charAt(0) == values[0] ? actions.substring(1) : actions;
        // Matching ignores case, but spaces are not trimmed. "Connect" is accepted, while
        // "connect, listen" throws because " listen" matches no action.
        str = str.toLowerCase();
        StringTokenizer tokenizer = new StringTokenizer( str, value_str, true );
        boolean comma = false;
        int current_mask = 0;
        while( tokenizer.hasMoreTokens() ) {
            String token = tokenizer.nextToken();
            int  value = 0;
            boolean flagComma = token.charAt(0) == values[0]; 
            /*  got a valid action */
            for (int i=0; i < allowable_actions.length; i++)
                if (allowable_actions[i].equals(token)) {
                    value = actions_mask_arr[i];
                    break;
                }
            // This throws on an unknown word, on two commas in a row such as "connect,,listen",
            // and on a trailing comma such as "connect,".
            if ( (!flagComma && value == 0) || 
                (flagComma && (comma || !tokenizer.hasMoreTokens())))
                throw new IllegalArgumentException("invalid permission: " + actions);
            comma = flagComma;
            current_mask |= value;
        }
        // The actions string "," alone leaves nothing to tokenize, so it reaches here with mask 0
        // and throws.
        if (current_mask == 0)
            throw new IllegalArgumentException("invalid permission: " + actions);
        // resolve is always added, so "connect" yields 0x09 and "resolve" alone yields 0x08.
        return current_mask | RESOLVE;
    }
            
    /* 
     *  getPorts: get the port range after validation 
     *  a port range is parsed after IP if there is one
     */
    private void getPorts () {
        // The first ':' ends the host part. The test uses the index before the increment, and the
        // index after it points just past the colon.
        int index = this.getName().indexOf(PORT_DELIM_STR);
        if (index++ < 0 )
            return;
        String port_str = this.getName().substring(index);
        /* is there another PORT_DELIM_STR in that port? */
        if (this.getName().indexOf( PORT_DELIM_STR, index ) > 0 )
            throw new IllegalArgumentException("invalid port range: " + port_str);
        // Since "-" is returned as a token, "80" gives 1 token, "80-90" gives 3, and "-90" or
        // "80-" give 2. A string like "1-2-3" is rejected as more than 3 tokens.
        StringTokenizer tokenizer = 
            new StringTokenizer( port_str, PORT_BOUNDS_DELIM_STR, true );
        if (tokenizer.countTokens() > 3)
            throw new IllegalArgumentException("invalid port range: " + port_str);
        int size = 0;
        int region = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (token.equals(PORT_BOUNDS_DELIM_STR)) 
                region++;
            else {
                size++;
                try {
                    // A number before the dash sets the lower bound and a number after it sets the
                    // upper bound. A missing side keeps its default: "-90" gives 0 to 90 and "80-"
                    // gives 80 to 65535.
                    port_range[ region == 0 ? 0 : 1 ] = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("invalid port range: " +port_str);
                }                   
            }
        }
        // A string like "--" passes the token count but has two dashes, so it is rejected here.
        if (region > 1)
            throw new IllegalArgumentException("invalid port range: " +port_str);
        // A single port bounds both ends, so "80" gives 80 to 80.
        if ( region == 0 && size == 1 )
            port_range[1] = port_range[0];
        // A reversed range such as "90-80" is rejected.
        if ( port_range[1] < port_range[0] )
            throw new IllegalArgumentException("invalid port range: " +port_str);
    }          
         
    private synchronized void writeObject(ObjectOutputStream s) throws IOException {
        // actions is the only non-transient field here, so it must hold the action string before
        // it is written.
        if (this.actions == null) 
            getActions();
        s.defaultWriteObject();
    }

    private synchronized void readObject(ObjectInputStream s) 
                                        throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // The mask, cname, wildcard flag, ports and hash are all rebuilt from the name and the
        // actions string. A stream with bad values throws just as the constructor would.
        init( this.actions, getMask(this.actions) ); 
    }
    private static String getImpliedName(String name){
    	if(name == null)
			throw new NullPointerException("name can't be null");
		if(name.length() == 0)
			return DEFAULT_HOST_STR;
		 return name;
    }
}
