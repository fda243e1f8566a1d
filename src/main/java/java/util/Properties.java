package java.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.UnsupportedCharsetException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Properties provides persistent property lists for applications. Values can be read from and written to a "property file" or an XML document. Keys and values
 * are treated as String objects. Each Properties object may also have a "default properties" it checks when a property is missing.
 */
public
class Properties extends Hashtable<Object,Object>{

    /**
     * defaults is a default properties may also have a "default properties" it checks when a property is missing.
     */
    protected Properties defaults;

    private static final long serialVersionUID = 4112578634029874840L;

    /** System identifier of the properties DTD */
    private static final String DTD_URL = "http://java.sun.com/dtd/properties.dtd";
    /**
     * PropertiesResolver serves this string in place of the document at DTD_URL, so validating a
     * properties document needs no network access.
     */
    private static final String DTD = 
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<!-- DTD for properties -->"
      + "<!ELEMENT properties ( comment?, entry* ) >"
      + "<!ATTLIST properties version CDATA #FIXED \"1.0\">"
      + "<!ELEMENT comment (#PCDATA) >"
      + "<!ELEMENT entry (#PCDATA) >"
      + "<!ATTLIST entry key CDATA #REQUIRED>";

    /**
     * NameEnumeration is the local class needed to collect keys and values.
     */
    private class NameEnumeration implements Enumeration {
        private Enumeration names;

        /**
         * Collects the distinct keys of this list and of its chain of defaults, locking each list while its keys are read.
         */
        public NameEnumeration() {
            // This list is searched before its defaults, so a key found in both is collected once,
            // from the first list that holds it. Capacity starts at this list's size and, with an
            // increment of 0, doubles when exceeded.
            Vector v = new Vector(size(), 0);

            Properties p = Properties.this;

            // Follows the defaults chain until null. Each list is locked only while its own keys
            // are read, so the result is not one atomic view of the whole chain.
            while (p != null) {
                synchronized (p) {
                    Enumeration e = p.keys();
                    while (e.hasMoreElements()) {
                        Object o = e.nextElement();
                        if (!v.contains(o)) {
                            v.addElement(o);
                        }
                    }
                    p = p.defaults;
                }

            }
            // The enumeration is a snapshot; later changes to any list in the chain do not show up
            // in it.
            names = v.elements();
        }

        /**
         * Return whether more elements exist
         */
        public boolean hasMoreElements() {
            return names.hasMoreElements();
        }

        /**
         * Return next element
         */
        public Object nextElement() {
            return names.nextElement();
        }
    }


    /**
     * Construct a property list with nothing in it.
     */
    public Properties() {
        super();
    }

    /**
     * Construct a property list with the values from the input defaults.
     */
    public Properties(Properties defaults) {
        super();
        this.defaults = defaults;
    }

    /**
     * Stores the value under the given key.
     */
    public synchronized Object setProperty(String key, String value) {
        return put(key, value);
    }

    /**
     * Reads a property list from an ISO-8859-1 encoded stream.
     */
    public synchronized void load(InputStream in) throws IOException {
        // ISO-8859-1 maps every byte to the char of the same value, 0 to 255; any other character
        // must arrive as a backslash-u escape.
        Reader r = new InputStreamReader(in, "ISO-8859-1");
        // At the top of each pass, c holds the next unconsumed character, or -1. Every branch must
        // leave it that way.
        int c = r.read();
        StringBuffer k = new StringBuffer(30);
        StringBuffer v = new StringBuffer(30);
        for (; ; ) {
            k.setLength(0);
            v.setLength(0);
            // ----- throw away whitespace and comments -----
            switch (c) {
            // '!' or '#' starts a comment only where a key could start, after blanks and line
            // ends; inside a key or value it is an ordinary character.
            case '!':
            case '#':
                // discard until \n or \r
                for (c = r.read(); c >= 0 && c != '\n' && c != '\r'; c = r.read())
                    ;
                break;
            case ' ':
            case '\t':
            case '\n':
            case '\r':
                c = r.read();
                break;
            // End of input between entries ends loading. An entry cut short by end of input has
            // already been stored with what was read.
            case -1:
                return;
            // A key ends at the first unescaped '=', ':', space, tab, CR or LF.
            default:
                // ----- load key -----
                while (c >= 0 && c != '=' && c != ':' && c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                    // set by a line continuation, which already leaves c on the next character
                    boolean wh = false;
                    if (c == '\\') {
                        c = r.read();
                        // There is no case for 'n' or 'r' here, so in a key those escapes give the
                        // letters themselves.
                        switch (c) {
                        case 't':
                            c = 0x09;
                            break;
                        case 'b':
                            c = 0x08;
                            break;
                        case 'f':
                            c = 0x0C;
                            break;
                        case 'v':
                            c = 0x0B;
                            break;
                        case 'a':
                            c = 0x07;
                            break;
                        case ' ':
                            c = ' ';
                            break;
                        // A backslash before a line end continues the key on the next line. For a
                        // lone CR, c already holds the character after the skipped blanks, and wh
                        // stops it being appended or replaced by another read.
                        case '\r':
                            c = r.read();
                            if (c != '\n') {
                                for (; c == ' ' || c == '\t'; c = r.read()) {
                                }
                                wh = true;
                                break;
                            }
                            // a \r\n pair continues the line like \n
                        case '\n':
                            // Blanks that lead the continued line are dropped: "ke" ending in a
                            // backslash, followed by the line "   y=1", gives key "key".
                            wh = true;
                            do {
                                c = r.read();
                            } while (c == ' ' || c == '\t');
                            break;
                        case 'u':
                            c = readUnicodeChar(r);
                            break;
                        // Any other escaped character stands for itself. This is how '=', ':',
                        // '#', '!', space and backslash written by store() read back.
                        default:
                            break;
                        }
                        if (!wh) {
                            k.append((char) c);
                        }
                    } else if (c != ' ' && c != '\t') {
                        // unescaped blanks are not part of the key
                        k.append((char) c);
                    }
                    if (!wh) {
                        c = r.read();
                    }
                }

                // ----- skip delimiters -----
                for (; c == ' ' || c == '\t'; c = r.read()) {
                }
                // ':' delimiter
                if (c == ':' || c == '=') {
                    // skip past delimiter
                    c = r.read();
                    // Only one '=' or ':' is consumed, with the blanks around it. So "a = b" and
                    // "a b" both give value "b", and "a==b" gives "=b".
                    for (; c == ' ' || c == '\t'; c = r.read()) {
                    }
                }


                // ----- load value -----
                while (c >= 0 && c != '\n' && c != '\r') {
                    boolean wh = false;
                    if (c == '\\') {
                        c = r.read();
                        switch (c) {
                        case 'n':
                            c = 0x0A;
                            break;
                        case 'r':
                            c = 0x0D;
                            break;
                        case 't':
                            c = 0x09;
                            break;
                        case 'b':
                            c = 0x08;
                            break;
                        case 'f':
                            c = 0x0C;
                            break;
                        case 'v':
                            c = 0x0B;
                            break;
                        case 'a':
                            c = 0x07;
                            break;
                        case 'u':
                            c = readUnicodeChar(r);
                            break;
                        case '\r':
                            c = r.read();
                            if (c != '\n') {
                                for (; c == ' ' || c == '\t'; c = r.read()) {
                                }
                                wh = true;
                                break;
                            }
                            // a \r\n pair continues the line like \n
                        case '\n':
                            wh = true;
                            do {
                                c = r.read();
                            } while (c == ' ' || c == '\t');
                            break;
                        // Any other escaped character, including a backslash, stands for itself.
                        default:
                            break;
                        }
                    }
                    // Blanks inside a value and at its end are kept; only those before it were
                    // skipped.
                    if (!wh) {
                        v.append((char) c);
                        c = r.read();
                    }

                }
                // A later entry with the same key replaces an earlier one. A key with nothing
                // after it stores an empty value.
                put(k.toString(), v.toString());
                // c is left on the line end or -1, which the next pass skips or returns on.
                continue;
            }
        }
    }

    /**
     * Present for backward compatibility. This method SHOULD NOT be used.
     */
    @Deprecated
	public synchronized void save(OutputStream out, String header) {
        try {
            store(out, header);
        } catch (IOException e) {
            // Do nothing. Method deprecated.
        }
    }

    /**
     * Write the property list to the specified output stream. The header, if given, and the current date are written as comment lines.
     */
    public synchronized void store(OutputStream out, String header) throws IOException {
        // PrintWriter does not throw IOException; write errors only set its error flag. It writes
        // in the platform default encoding. This affects only the comment lines, since writeString
        // escapes every other character outside printable ASCII.
        PrintWriter pw = new PrintWriter(out);
        if (header != null) {
            pw.write('#');
            writeString(pw, header, true);
            pw.println();
        }

        pw.write('#');
        writeString(pw, new Date().toString(), true);
        pw.println();

        // Only this table's own entries are written, not those of defaults. A key or value that is
        // not a String fails the cast with ClassCastException.
        Enumeration e = keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            writeString(pw, key, false);
            pw.write('=');
            writeString(pw, (String) get(key), false);
            pw.println();
        }
        // The stream is flushed but left open for the caller to close.
        pw.flush();
    }

    /**
     * Search the property list for the specified key and return the corresponding value. If the key is not found, the default property list is searched.
     */
    public String getProperty(String key) {
        // A null key throws NullPointerException from Hashtable.get. A value that is not a String
        // fails the cast.
        Object o = get(key);
        return ((o != null) ? (String) o : ((defaults == null) ? null : defaults.getProperty(key)));
    }

    /**
     * Search the property list for the specified key and return the corresponding value. If the key is not found, the default property list is searched. If it is not found there, the passed in default value is returned.
     */
    public String getProperty(String key, String defaultValue) {
        String val = getProperty(key);
        return ((val == null) ? defaultValue : val);
    }

    /**
     * Returns an enumeration of the keys in this property list, including distinct keys in the default property list if a key of the same name has not already been found from the main properties list.
     */
    public Enumeration<?> propertyNames() {
        return new NameEnumeration();
    }

    /**
     * Print this property list out to the specified output stream. This method is useful for debugging.
     */
    public void list(PrintStream out) {
        out.println("-- listing properties --");
        for (Enumeration e =propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            out.print(key);
            out.print('=');
            String val = getProperty(key);
            // Values longer than 40 characters are cut to 37 plus "...", so a 50-character value
            // prints as 40 characters.
            if (val.length() > 40) {
                val = val.substring(0, 37) + "...";
            }
            out.println(val);
         }
    }

    /**
     * Print this property list out to the specified output stream. This method is useful for debugging.
     */
    public void list(PrintWriter out) {
        out.println("-- listing properties --");
        for (Enumeration e =propertyNames(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            out.print(key);
            out.print('=');
            String val = getProperty(key);
            if (val.length() > 40) {
                val = val.substring(0, 37) + "...";
            }
            out.println(val);
         }
    }

    /**
     * Loads all of the properties represented by the XML document on the specified input stream into this properties table.
     */
    public void loadFromXML(InputStream in) throws IOException, InvalidPropertiesFormatException {
        try {
            // Instantiate a DocumentBuilderFactory
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Set validation
            dbf.setFeature("http://xml.org/sax/features/validation",true);
            // With validation on, the document must match the DTD. PropertiesErrorHandler turns
            // validity errors into exceptions, and PropertiesResolver supplies the DTD.
            DocumentBuilder db = dbf.newDocumentBuilder();
            // Set the entity resolver and error handler before parsing
            db.setEntityResolver(new PropertiesResolver());
            db.setErrorHandler(new PropertiesErrorHandler());
            // Entries are applied in document order, so for a repeated key the last entry wins.
            NodeList nl = db.parse(in).getElementsByTagName("entry");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                // The DTD declares key #REQUIRED, so a validating parse normally rejects a missing
                // key before this point.
                Node aN = n.getAttributes().getNamedItem("key");
                if (aN == null) {
                    throw new InvalidPropertiesFormatException("entry missing key attribute");
                }
                String key = aN.getNodeValue();
                String value;
                // An empty entry element has no child node and yields an empty value.
                Node cN = n.getFirstChild();
                if (cN != null) {
                    value = cN.getNodeValue();
                }
                else {
                    value = "";
                }
                setProperty(key, value);
            }
        } catch (SAXException e) {
            throw new InvalidPropertiesFormatException(e);
        } catch (ParserConfigurationException e) {
            throw new InvalidPropertiesFormatException(e);            
        }
    }

    /**
     * Writes the value of this properties table as an XML document to the specified output stream.
     * This method simply calls {@link #storeToXML(OutputStream out, String comment, String encoding)}, 
     * specifying the encoding as "UTF-8".
     */
    public void storeToXML(OutputStream out, String comment) throws IOException {
        storeToXML(out, comment, "UTF-8");
    }

    /**
     * Writes the value of this Properties table, including defaults, as an XML document in the given encoding to the specified output stream. The comment, if given,
     * is written as a comment element. Unsupported encodings fall back to UTF-8.
     */
    public void storeToXML(OutputStream out, String comment, String encoding) throws IOException {
        // le is set only for UTF-16, and then makes this method write a byte order mark by hand.
        boolean le = false;
        // charset actually used for writing; the XML declaration names the requested encoding
        String charsetName = encoding;

        // Matching is exact and case-sensitive. The byte-order-specific charsets write no byte
        // order mark of their own.
        if ("UTF-16".equals(encoding)) {
            if (useLittleEndianEncoding()) {
                charsetName = "UTF-16LE";
            } else {
                charsetName = "UTF-16BE";
            }
            le = true;
        }

        CharsetEncoder encoder;

        try {
            // Only UnsupportedCharsetException falls back. An illegal charset name or a null
            // encoding throws from Charset.forName.
            encoder = Charset.forName(charsetName).newEncoder();
        } catch (UnsupportedCharsetException e) {
            // Give a warning and continue with UTF-8
            System.out.println("Warning: encoding \"" + charsetName + "\" not supported, using UTF-8");
            // encoding is reassigned so that the XML declaration names the charset actually used.
            encoder = Charset.forName(encoding = "UTF-8").newEncoder();
            le = false;
        }

        // toXML replaces the characters this encoder cannot represent, so the entry text reaching
        // the writer is encodable.
        OutputStreamWriter osw = new OutputStreamWriter(out, encoder);
        PrintWriter pw = new PrintWriter(osw);

        // U+FEFF encodes as FE FF in UTF-16BE and FF FE in UTF-16LE, which tells readers the byte
        // order.
        if (le) {
            // byte order mark for UTF-16 output
            pw.print('\ufeff');
        }

        // For UTF-16 the declaration says UTF-16 while the bytes are UTF-16BE or UTF-16LE; the
        // byte order mark tells which.
        pw.println("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
        pw.println("<!DOCTYPE properties SYSTEM \"" + DTD_URL + "\">");
        pw.println("<properties>");
        if (comment != null)
            pw.println("<comment>" + toXML(comment, encoder) + "</comment>");
        // Unlike store(), this writes the merged view, including every defaults list.
        for (Enumeration e = propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String val = getProperty(key);
            // Attribute values are double-quoted, and toXML escapes double quotes.
            pw.println("<entry key=\"" + toXML(key, encoder) + "\">" + toXML(val, encoder) + "</entry>");
        }
        pw.println("</properties>");
        pw.flush();
    }


    /////////////////////// Private Members ////////////////////////

    /**
     * Writes out the given String to the given writer, escaping tab, newline, form feed and carriage return. Unless the string is a comment, the characters
     * space, '!', '#', ':', '=' and '\\' are escaped with a backslash and characters outside the printable ASCII range are written as uXXXX escapes.
     * 
     * @param writer
     *            The Writer to write the text to.
     * @param str
     *            The String to be written to the writer.
     * @param isComment
     *            Whether or not the string is for a comment or not.
     */
    private void writeString(Writer writer, String str, boolean isComment) throws IOException {
        // A null string throws NullPointerException.
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
            case ' ':
            case '=':
            case '\\':
            case ':':
            case '!':
            case '#':
                // Outside comments these are escaped so load() does not take them as delimiters,
                // escapes or, at the start of a key, comment markers. An escaped space also keeps
                // a value's leading blanks: key "a b" with value "x" is written as a\ b=x.
                if (!isComment) writer.write('\\');
                writer.write(str.charAt(i));
                break;
            // These are escaped even in comments, so a header containing a line end stays on one
            // comment line.
            case '\t':
                writer.write('\\');
                writer.write('t');
                break;
            case '\n':
                writer.write('\\');
                writer.write('n');
                break;
            case '\r':
                writer.write('\\');
                writer.write('r');
                break;
            case '\f':
                writer.write('\\');
                writer.write('f');
                break;
            default:
                // Outside comments, characters below 0x20 or above 0x7E become backslash-u
                // escapes. For example, 'é' (0xE9) is written with the digits 00E9. load() reads
                // ISO-8859-1 and cannot take chars above 0xFF directly.
                if (!isComment && (str.charAt(i) < 0x20 || str.charAt(i) > 0x7e)) {
                    writeUnicodeChar(writer, str.charAt(i));
                } else {
                    writer.write(str.charAt(i));
                }
            }
        }
    }

    /**
     * Reads the next four hexadecimal digits from the given Reader and produces the character they denote.
     * 
     * @param r
     *            The Reader to use to read the next four digits.
     * @return A character corresponding to the next four digits.
     */
    private char readUnicodeChar(Reader r) throws IOException {
        char rslt = 0;
        int c;
        // Read in 4 hex digits.
        // value will end up being a binary value.
        // Each value is a shift of (12,8,4,0)
        for (int i = 12; i >= 0; i -= 4) {
            c = r.read();
            // Lower-case a to f become A to F (97 - 32 = 65).
            if ((char) c >= 'a' && (char) c <= 'f') {
                c -= 32;
            }
            if ((char) c >= '0' && (char) c <= '9') {
                rslt |= ((c - 48) << i);
            } else if ((char) c >= 'A' && (char) c <= 'F') {
                // 55 is 'A' minus 10, so 'A' maps to 10 and 'F' to 15.
                rslt |= ((c - 55) << i);
            } else {
                // This is also reached at end of input, since (char) -1 is no hex digit. The
                // unchecked exception propagates out of load().
                throw new IllegalArgumentException("Malformed \\uxxxx encoding");
            }
        }
        return rslt;
    }

    /**
     * Writes out the given character to the given Writer as a backslash-u escape with four upper-case hexadecimal digits.
     * 
     * @param writer
     *            The Writer to write the character to.
     * @param c
     *            The character to be written.
     */
    private void writeUnicodeChar(Writer writer, char c) throws IOException {
        int j;
        writer.write('\\');
        writer.write('u');
        // Write out 4 hex digits.
        // Each digit is a shift of (12,8,4,0)
        for (int i = 12; i >= 0; i -= 4) {
            // For c = 0xE9 the four steps give 0, 0, 14, 9, written as 00E9.
            j = (c & (0xf << i)) >>> i;
            if (j >= 0 && j <= 9) {
                // 48 + j gives '0' to '9' and 55 + j gives 'A' to 'F', so output is always upper
                // case.
                writer.write(j + 48);
            } else if (j >= 10 && j <= 15) {
                writer.write(j + 55);
            } else {
                throw new IllegalArgumentException("Malformed \\uxxxx encoding");
            }
        }
    }

    /**
     * Escapes XML markup characters and characters the encoder cannot represent.
     * 
     * @param str
     * @return
     */
    private String toXML(String str, CharsetEncoder encoder) throws IOException {
        boolean needsFilter = false;

        // Quick check for characters that always need escaping.
        final int n = str.length();
        // First pass: if nothing needs escaping and the whole string is encodable, the original
        // string is returned without copying.
        for (int i = 0; i < n; ++i) {
            char c = str.charAt(i);

            // An XML parser would normalize a raw CR to LF; &#13; keeps it. Apostrophes are left
            // alone, since output attributes are double-quoted.
            if (c == '<' ||
                c == '>' ||
                c == '&' ||
                c == '\"' ||
                c == (char)0x0d)
            {
                needsFilter = true;
                break;
            }
        }

        // If we don't need to do filtering, and the characters in the string
        // can be represented exactly in the given character set, we are safe.
        if (needsFilter == false && encoder.canEncode(str)) {
            return str;
        }

        StringBuffer result = new StringBuffer();

        for (int i=0; i<str.length(); ++i) {
            char c = str.charAt(i);

            switch (c) {
              case '<': result.append("&lt;"); break;
              case '>': result.append("&gt;"); break;
              case '&': result.append("&amp;"); break;
              case '\"': result.append("&quot;"); break;
              case 0x000d: result.append("&#13;"); break;
              default: {
                  // A high surrogate is handled together with the following low surrogate, and i
                  // moves past the low half. For example, D83D DE00 is code point 0x1F600, written
                  // as &#128512; when the encoder cannot represent it.
                  if (Character.isHighSurrogate(c)) {
                      // A UTF-16 surrogate pair is written as is when the
                      // encoder can represent it, otherwise as a numeric
                      // character reference to its code point.

                      i++;
                      char low = '?';

                      if ( (i < str.length()) && (Character.isLowSurrogate(low = str.charAt(i))) ) {
                          if (encoder.canEncode(new String(new char[] {c, low})))
                              result.append(c).append(low);
                          else
                              result.append("&#" + Character.toCodePoint(c, low) + ";");
                      }
                      else {
                          // We cannot recover here, since one half of the surrogate
                          // pair is missing.  The only option is to throw an
                          // exception.
                          System.err.println("ERROR:  'Invalid UTF-16 surrogate detected: " + Integer.toHexString(c)
                                  + " " + Integer.toHexString(low) + " ?'");
                          // A high surrogate not followed by a low one, including one at the end
                          // of the string, aborts the write with an IOException that has no
                          // message.
                          throw(new IOException());
                      }
                  } else if (!encoder.canEncode(c)) {
                      // Characters the encoder cannot represent are written
                      // as numeric character references.
                      result.append("&#" + (int) c + ";");
                  }
                  else {
                      // A regular character representable in the given
                      // character set is written out as is.
                      result.append(c);
                  }
              }
            }
        }
        return result.toString();
    }

    /**
     * Returns true if the system property "perc.io.unicode.encoding" is set to "UnicodeLittle", selecting little endian output for UTF-16.
     */
    private boolean useLittleEndianEncoding() {
        String val = System.getProperty("perc.io.unicode.encoding");
        // The value is trimmed and compared ignoring case. If it is unset or holds any other
        // value, big endian is used.
        if (val != null && "UnicodeLittle".equalsIgnoreCase(val.trim())) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * This class is used by XML parser to get access to the DTD.
     */
    private static class PropertiesResolver implements EntityResolver {
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
            // Only this exact system identifier is resolved, from the local string. Any other
            // identifier fails the parse.
            if (systemId.equals(DTD_URL)) {
                return new InputSource(new StringReader(DTD));
            }
            else {
                // Throw a meaningful exception
                throw new SAXException("Invalid system identifier: " + systemId);
            }
        }
    }

    /**
     * This class is used by XML parser to rethrow parse errors.
     */
    private static class PropertiesErrorHandler extends DefaultHandler {
        /**
         * Indicate an error in the document to the application.
         */
        @Override
        public void error(SAXParseException exception) throws SAXException {
            // DefaultHandler ignores recoverable errors, and validity errors arrive here.
            // Rethrowing is what makes a validation failure stop the parse.
            throw exception;
        }
    
        /**
         * Report a fatal XML parsing error.
         */
        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            throw exception;
        }
    }

}
