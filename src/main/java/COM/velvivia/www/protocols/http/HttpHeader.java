package COM.velvivia.www.protocols.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/* package */ class HttpHeader {
    URI uri;

    /**
     * The header fields in the order they were added.
     */
    ArrayList<Field> fields;
    /**
     * The header fields by key. The keys of this map are
     * lower-cased, so lookups are case insensitive.
     *
     * A field with a repeated key is chained to the
     * previous field for that key.
     */
    HashMap<String,Field> fieldsHash;
    private String request;    

    /**
     * Holds the values for one occurrence of a key. The newest value is first in the list.
     */
    private static class Field {
        private String key;
        private LinkedList<String> value = new LinkedList<String>();
        private Field next;

        Field(String key, String value) {
            this.key = key;
            this.value.add(value);
        }
        Field(String key, List<String> array) {
            this.key = key;
            this.value.addAll(array);
        }
        public String getKey() {
            return key;
        }
        public String getValue() {
            // An empty list from the List constructor yields null.
            return ((value == null || value.isEmpty()) ? null:value.getFirst());
        }
        public List<String> getValues() {
            return Collections.unmodifiableList(value);
        }
        public Field getNext() {
            return next;
        }
        private void set(String key, String value) {
            this.key = key;
            if (this.value.size() == 0) {
                this.value.add(value);
            } else {
                // Only the first value is replaced; any further values stay.
                this.value.set(0,value);
            }
        }
        private void add(String value) {
            // The new value goes in front, so getValue returns the latest value and writeHeaders
            // writes it first.
            this.value.addFirst(value);
        }
    }
    static final byte[] CRLN = {13, 10};
    static final byte[] KEYVALSEP = {':', ' '};

    static final String SEPARATORS = "()<>@,;:\"/[]?={} \t";

    public HttpHeader(URI uri)  {
        this.uri    = uri;
        fields      = new ArrayList<Field>();
        fieldsHash  = new HashMap<String,Field>();
    }

    /**
     * Add a field. This method allows for repeated keys; the
     * new field is chained to the previous field with that key.
     */
    public synchronized void add(Field field) {
        fields.add(field);
        String realKey = field.key;
        if (realKey != null) {
            realKey = realKey.toLowerCase(Locale.US);
        }
        // HashMap.put returns the earlier field with the same lower-cased key, which becomes next.
        // getField(key) therefore returns the most recent one.
        field.next = fieldsHash.put(realKey,field);
    }

    public synchronized void add(String key, String value) {
        add(new Field(key,value));
    }
    
    /**
     * The request line is kept as field 0 with a null value, which writeHeaders writes as the key
     * alone. Its hash key is the request string as given, not lower-cased.
     */
    public void setRequest(String request) {
        if (this.request != null) {
            fieldsHash.remove(this.request);
            this.request = request;
            // The cast selects the single-value constructor, giving the value list [null].
            Field mustBeNull = new Field(this.request,(String) null);
            fields.set(0,mustBeNull);
            fieldsHash.put(this.request,mustBeNull);
        } else {
            this.request = request;
            Field mustBeNull = new Field(this.request,(String) null);
            fields.add(0,mustBeNull);
            fieldsHash.put(this.request,mustBeNull);
        }
    }

    /**
     * Return the n'th field.
     *
     * @return
     *    null if (n >= size()) or (n < 0)
     */
    public synchronized Field getField(int n) {
        if (n < fields.size() && n >= 0)
            return fields.get(n);
        else
            return null;
    }

    public synchronized String getKey(int n) {
        Field field = getField(n);
        return (field == null ? null: field.key);
    }

    public synchronized String getValue(int n) {
        Field field = getField(n);
        return (field == null ? null: field.getValue());
    }

    public synchronized Field getField(String key) {
        if (key != null)
            return fieldsHash.get(key.toLowerCase(Locale.US));
        else
            return fieldsHash.get(null);
    }

    public synchronized String getValue(String key) {
        Field field = getField(key);
        return (field == null)? null :field.getValue();
    }

    public synchronized void put(String key, String value, boolean isSet) {
        String realKey = (key == null) ? null : key.toLowerCase(Locale.US);
        Field field = fieldsHash.get(realKey);
        if (field != null) {
            if (isSet) {
                field.set(key,value);
            } else {
                field.add(value);
            }
        } else {
            add(key,value);
        }
    }

    public synchronized void addIfNew(String key,String value) {
        String realKey = (key == null) ? null : key.toLowerCase(Locale.US);
        Field field = fieldsHash.get(realKey);
        if (field == null) {
            add(key,value);
        }
    }

    /**
     * Check if the headers include a Field for the given key.
     */
    public synchronized boolean isSet(String key) {
        if (getField(key) != null)
            return true;
        else
            return false;
    }

    /*
     * Convert the headers into a map and return
     */
    public Map getFields() {
        // The capacity of size*4/3 avoids rehashing at the default 0.75 load factor. Later fields
        // with the same key overwrite earlier ones.
        HashMap map = new HashMap(fields.size()*4/3);
        for (int i = 0, size = fields.size(); i<size; i++) {
            Field field = fields.get(i);
            map.put(field.getKey(), field.getValues());
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Writes the headers to the specified OutputStream.
     *
     * This method reads cookies from the default cookie handler
     * and adds them to the header.
     */
    public void writeHeaders(OutputStream stream) throws IOException {
        // get the default cookie handler and add its cookies to the header

        CookieHandler cookieHandler = CookieHandler.getDefault();

        if (cookieHandler != null) {
            Map<String, List<String>> headerMap = getHeaderMap();
            Map<String, List<String>> r = cookieHandler.get(this.uri, headerMap);

            // The cookie handler's entries are appended as new fields. The loop below reads the
            // size afterwards, so these fields are written too.
            for (Map.Entry<String, List<String>> entry : r.entrySet()) {
                add (new Field(entry.getKey(), entry.getValue()));
            }
        }

        for (int i = 0, size = fields.size(); i<size; i++) {
            Field field = fields.get(i);
            String key = field.key; 
            Iterator iterator = field.value.iterator(); 

            while (iterator.hasNext()) { 
                String value = (String)iterator.next();


                try {
                    if (key != null) {
                        stream.write(key.getBytes("ISO-8859-1"));
                    }
                    if (value != null) {
                        // not a statement line.
                        stream.write(KEYVALSEP);
                        stream.write(value.getBytes("ISO-8859-1"));
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support ISO-8859-1.
                    throw new InternalError(e.getMessage());
                }
                stream.write(CRLN);
            }
        }

    }
    /**
     * Reads the header part of a HTTP response.
     * Values for keys already present are added to the
     * existing fields.
     *
     * Continuation lines of a folded header field are joined
     * into one value.
     *
     * @param stream the InputStream to read the headers from.
     * @return true if end of stream has been reached, false otherwise
     */
    public boolean readHeaders(InputStream stream) throws java.io.IOException {
        int _char = stream.read();
        // A blank first line, CRLF or a bare LF, means no headers. The method returns false with
        // the stream positioned after it.
        if (_char == ('\r'))
            _char = stream.read();
        if (_char ==('\n')) {
            // leave stream pointed after the \r\n
            return false;
        }
        if (_char == -1) {
            return true;
        }
        boolean finished = false;
        boolean addPerformedAlready;
        StringBuffer buf = new StringBuffer();
        for (;;) {
            // get header key
            for (; _char > 32 && _char < 127 && SEPARATORS.indexOf(_char) < 0;) {
                buf.append((char)_char);
                _char = stream.read();
            }
            String key = null;
            // Without a colon, the scanned text stays in buf and becomes the start of a value with
            // a null key. For example, the status line "HTTP/1.1 200 OK" stops at '/' and is
            // stored whole under null.
            if (buf.length() > 0 && _char == ':') {
                // key found, skip the colon
                key = buf.toString();
                buf.setLength(0);
                _char = stream.read();
            }
            // Once the value has started, leading spaces are no longer skipped.
            addPerformedAlready = (buf.length() > 0);

            // get header value

            loop:
            for (;;) {

                if (_char == -1) {
                    finished = true;
                    break loop;
                }

                if (_char == '\r' || _char == '\n') {
                    // OK, now check the next characters;

                    if (_char == '\n') {
                        // CRLF and a bare LF are both accepted. One character of the next line is
                        // then read ahead.
                        _char = stream.read();
                    } else if ((_char = stream.read()) == '\n') {
                        _char = stream.read();
                        // A '\r' after the break is consumed, so that a following '\n' is seen as
                        // the blank line.
                        if (_char == '\r')
                            _char = stream.read();
                    }

                    // Check for an empty line...
                    
                    if (_char == '\r' || _char == '\n') {
                        finished = true;
                        break loop;
                    }

                    // Check if we are at the beginning of a continuation line
                    // (folded headers).

                    if (_char != ' ' && _char != '\t') 
                        break loop;
                }

                // Spaces and tabs before the value are dropped. In a folded line, the whitespace
                // is kept and only the line break is removed, so "a\r\n  b" becomes "a  b".
                if (!addPerformedAlready) {
                    if (_char == ' ' || _char == '\t') {
                        _char = stream.read();
                        continue loop;
                    } else {
                        addPerformedAlready = true;
                    }
                }
                buf.append((char)_char);
                _char = stream.read();
            }


            // now go past any trailing spaces or tabs
            for (int end = buf.length(); end > 0; end--) {
                char lastChar = buf.charAt(end -1);
                if (lastChar == ' ' || lastChar == '\t') {
                    buf.setLength(end-1);
                } else
                    break;
            }

            // OK, now store the key/value...
            put(key,buf.substring(0,buf.length()),false);
            buf.setLength(0);
            // The method returns true only when the stream ended, and false after a normal blank
            // line.
            if (finished) {
                if (_char == -1) {
                    finished = true;
                } else {
                    finished = false;
                }
                break;
            }

        }

        CookieHandler handler = CookieHandler.getDefault();
        if (handler != null) {
            Map<String, List<String>> headerMap = getHeaderMap();
            handler.put(uri, headerMap);
        }
        return finished;
    }

    /**
     * Converts the header fields into an unmodifiable map from
     * key to the list of values, as used by the CookieHandler.
     */
    public Map<String,List<String>> getHeaderMap() {
        // The map holds each field's own value list, so later changes to a field show through it.
        // A repeated key keeps only its last field.
        HashMap hm = new HashMap(fields.size()*2);
        for (Iterator it = fields.iterator(); it.hasNext(); ) {
            Field field = (Field)it.next();
            hm.put(field.key,field.value);
        }
        return Collections.unmodifiableMap(hm);
    }
    URI getURI() {
       return uri;
    }
}
