/*
 * Describes how a connection reaches its destination: a type plus an optional socket address. A
 * DIRECT proxy carries no address, and every other type must have one. Equality, hashing and
 * printing all combine the type with the address.
 */
package java.net;

public class Proxy {
    public static final Proxy NO_PROXY = new Proxy(Type.DIRECT, null);
    private Type _type;
    private SocketAddress _address;

    public static enum Type {
        DIRECT, HTTP, SOCKS;
    }
    
    // NO_PROXY is still null while it is being initialized, so only that
    // one DIRECT instance can be created.
    public Proxy(Type type, SocketAddress address) { 
        // A non-direct type with a null address is refused as well; for example, new
        // Proxy(Type.HTTP, null) throws.
        if ((type == Type.DIRECT && NO_PROXY != null) || (type != Type.DIRECT && address == null)) {
            throw new IllegalArgumentException("type " + type + " is not compatible" + " with address " + address);
        }
        _type = type;
        _address = address;
    }

    public SocketAddress address() {
        return _address;
    }

    public final boolean equals(Object obj) {
        if  (!(obj instanceof Proxy)) {
            return false;
        }
        
        Proxy p = (Proxy)obj;
        if  (_type != p._type) {
           return false;
        }
        
        // This identity test also accepts two null addresses, as for two DIRECT proxies, before
        // equals would be called on null.
        if  (_address == p._address) {
            return true;
        }
        
        if  ((_address == null) || (!_address.equals(p._address))) {
            return false;
        }

        return true;
    }
    
    public final int hashCode() {
        // Agrees with equals: an equal type and address give equal sums, and a null address adds
        // zero.
        return _type.hashCode() + (_address == null ? 0 : _address.hashCode());   
    }

    public String toString() {
        // The suffix stays empty without an address, so NO_PROXY prints as just DIRECT.
        String ret = "";
        if  (_address != null) {
            ret = " @ " + _address.toString();
        }
        
        return _type.toString() + ret;
    }

    public Type type() {
        return _type;
    }
}
