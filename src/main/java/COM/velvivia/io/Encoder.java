package COM.velvivia.io;

import COM.velvivia.util.VelviViaSystem;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;

/**
* Abstract Encoder class.
*/
public abstract class Encoder implements Cloneable 
{
  /**
  * ASCII "unknown" character.
  */
  static final int NON_MAPPING_VALUE = 0x3f; // '?'

  /**
  * Buffer size.
  */
  static final int BUFFER_SIZE = 0x2000;
  
  private static Encoder lastEncoder;
  private static Encoder defaultEncoder;
  private static ASCIIEncoder safetyEncoder = new ASCIIEncoder();
  private static boolean inAnException = false;
  private static String defaultType;
  private static String lastType = "";
  private static final String pack = "COM.velvivia.io.";
  private static final String encoder = "Encoder";
  /**
   * Must stay declared before the static initializer below, which fills this map; static
   * initializers run in textual order.
   */
  private static HashMap aliases = new HashMap();
  
  /**
  * current input stream to read from
  */
  protected InputStream inStream;
  /**
  * current output stream to write to
  */
  protected OutputStream outStream;
  
  /**
  * internal buffer
  */
  protected byte[] buffer;

  /**
  * current position in internal buffer
  */
  protected int pos;

  /**
  * number of bytes filled in buffer
  */
  protected int avail;
  
  
  /**
  * Encodes the input String into an array of bytes.
  *
  * @param in String to be converted.
  * @return byte array obtained after characters of in have been encoded.
  */
  public abstract byte[] CharToByte(String in);

  /**
  * Encodes the input char array into an array of bytes.
  *
  * @param in char array to be converted.
  * @return byte array obtained after characters of in have been encoded.
  */
  public byte[] CharToByte(char in[]) {
    return CharToByte(in, 0, in.length);
  }

  /**
  * Encodes part of a character array as bytes. The encoded bytes are buffered
  * in the object and written to the OutputStream when the buffer is full; the
  * rest has to be flushed by calling {@link #flush}.
  *
  * @param buffer chars to add
  * @param offset buffer offset to start at
  * @param length number of chars to copy
  * @throws IOException if no output stream is set or it could not be written
  */
  public void setChars(char[] buffer, int offset, int length) throws IOException 
  {
    // Checked before encoding, so nothing is buffered without a place to write it.
    if (outStream==null) {
      throw new IOException("No OutputStream Set");
    }
    buffer(CharToByte(buffer, offset, length));
  }
   
  /**
  * Flush buffer.
  *
  * @throws IOException if the output stream could not be written
  */
  public void flush() throws IOException
  {
    // Writes and flushes the stream only when bytes are pending; an empty buffer leaves the stream
    // untouched.
    if (avail != 0) {
      outStream.write(buffer, 0, avail);
      avail = 0;
      outStream.flush();
    }
  }
  
  /**
  * Encodes part of a character array as bytes.
  *
  * @param buffer array of characters.
  * @param offset offset to start with in the array
  * @param length char number in the array to consider
  * @return byte array obtained after characters of buffer have been encoded.
  */
  public abstract byte[] CharToByte(char buffer[], int offset, int length);

  /**
  * Decodes a byte array into characters.
  *
  * @param in byte array to be converted.
  * @return char array obtained after bytes of in have been decoded.
  */
   public char[] ByteToChar(byte in[]) throws CharConversionException {
     return ByteToChar(in, 0, in.length);
   }
   
  /**
  * Decodes part of a byte array into characters.
  *
  * @param buffer array of bytes.
  * @param offset offset to start with in the array of bytes.
  * @param len byte number in the array to consider.
  * @return char array obtained after bytes of <tt>buffer</tt> have been decoded.
  */
  public abstract char[] ByteToChar(byte buffer[], int offset, int len) throws CharConversionException;

  /**
  * Converts part of a byte array into a new byte array.
  *
  * @param in array of bytes.
  * @param offset offset to start with in the array of bytes.
  * @param len byte number in the array to consider.
  */
  public abstract byte[] ByteToByte(byte in[], int offset, int len);

  /**
  * Sets the input stream to read from.
  *
  * @param inStream input stream to read from
  */
  public void setStream(InputStream inStream) {
    this.inStream = inStream;
  }

  /**
  * Sets the output stream to write to.
  *
  * @param outStream output stream to write to
  */
  public void setOutputStream(OutputStream outStream) {
    this.outStream = outStream;
  }

  /**
  * Is any buffered input available?
  *
  * @return true if buffered bytes remain to be read
  */
  public boolean ready() {
    // Counts buffered bytes only; bytes still waiting in the input stream are not considered.
    return (avail>pos);
  }

  /**
  * Reads the next char, blocking if necessary.
  *
  * @return read char or -1 at end of stream
  */
  public int getNextChar() throws IOException
  {
    return getNextChar(true);
  }
  
  /**
  * Reads converted characters into the given array of chars in the bounderies
  * from offset to offset+len, stopping at end of stream.
  *
  * @param charBuffer array to receive the requested chars.
  * @param offset the start of the receiving range of the given char array.
  * @param len is the requested number of chars.
  * @exception IOException if reading fails.
  * @return number of chars read
  */
  public int getChars(char charBuffer[], int offset, int len) throws IOException
  {
    if (offset<0 || offset+len>charBuffer.length) {
      throw new IndexOutOfBoundsException();
    }
    int cnt = len;
    while (cnt!=0) {
      int ch = getNextChar();
      if (ch==-1) {
        break;
      } else {
        charBuffer[offset++] = (char) (ch&0xffff);
        cnt--;
      }
    }
    // Returns 0, not -1, when the stream ends before any char is read.
    return len-cnt;
  }

  /**
  * Canonical name
  *
  * @return cannonicalname of encoder
  */
  public abstract String canonicalName();

  /**
  * Can this coder's object be cached and returned again?
  *
  * @return true if cacheable
  */
  public boolean canBeCached() {
    // By default getEncoder keeps only the Class and returns a new instance on every call.
    return false;
  }

  /**
  * This method tries to find a encoder by its name and if found returns it.
  *
  * Cacheable encoders are kept and returned again on later calls.
  * Class name is buildt by pre- and suffixing a global constant <tt>pack</tt>.
  * Default package for encoder is <tt>COM.velvivia.io</tt> (see {@link #pack}).
  * If no such class exists, a matching {@link Charset} is wrapped.
  *
  * @param name name of the encoding.
  * @return the found encoder.
  */
  public static Encoder getEncoder(String name) throws UnsupportedEncodingException
  {
    try {
      if (inAnException==true) {
        return safetyEncoder; // something went wrong during initialization
      }
      if (name == null) {
        return defaultEncoder;
      }
      // Compared case-sensitively with the name as given: "utf8" after "UTF8" misses here and goes
      // through the alias map.
      if (lastType.equals(name)) {
        return lastEncoder;
      }
      String uName = name.toUpperCase();
      // Every alias key maps to the same one-element array as its type, so overwriting store[0]
      // below updates all aliases of that type at once. The slot starts as the type name (a
      // String) and is replaced by an Encoder, a Class or a Charset once resolved.
      Object[] store = (Object[]) aliases.get(uName);
      if (store==null) {
        // unknown name: register it as its own type
        store = new Object[] {name};
        aliases.put(uName, store);
      }
      if (store[0] instanceof Encoder) {
        lastEncoder = (Encoder) store[0];
        lastType = name;
        return lastEncoder;
      } else if (store[0] instanceof Class) {
        return (Encoder) ((Class) store[0]).newInstance();
      } else if (store[0] instanceof Charset) {
        return new WrapperForCharset((Charset) store[0]);
      }
      Class enc;
      try {
        // The class name is built from the resolved type: "UTF-8" maps to type "UTF8", giving
        // COM.velvivia.io.UTF8Encoder.
        enc = Class.forName(pack+store[0]+encoder);
      } catch  (ClassNotFoundException e) {
        // maybe from Charset
        Charset cs = null;
        try {
          // Only a String reaches this point, since every other slot content has returned above.
          cs = Charset.forName((String) store[0]);
        } catch (IllegalCharsetNameException e1) {
        } catch (UnsupportedCharsetException e2) {};
        if (cs==null) {
          // Neither an encoder class nor a Charset exists. The name stays registered as a String,
          // so the next call tries again. The exception is wrapped as UnsupportedEncodingException
          // below.
          throw e; // re throw
        }
        store[0] = cs;
        return new WrapperForCharset(cs);
      }
      Encoder remEncoder = (Encoder) enc.newInstance();
      // A cacheable encoder is stored and shared by all later calls for this type. Otherwise the
      // Class is stored and each call makes a new instance. No buffer is assigned on this path.
      if (remEncoder.canBeCached()) {
        lastEncoder = remEncoder;
        lastType = name;
        store[0] = lastEncoder;
      } else {
        store[0] = enc;
      }
      return remEncoder;
    } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
      throw (UnsupportedEncodingException) new UnsupportedEncodingException(name).initCause(e);
    }
  }

  /**
  * This method create a new encoder from the name and returns it.
  *
  * Class develops class name by pre- and sufixing a global constant.
  * Default package for encoder is <tt>COM.velvivia.io</tt> (see {@link #pack})
  * and name is the names of predefined subclass.
  *
  * @param name name of the encoding.
  * @return the newly created encoder.
  */
  public static Encoder newEncoder(String name)
    throws UnsupportedEncodingException
  {
    try {
      if (inAnException) {
        return safetyEncoder; // something went wrong during initialization
      }
      if (name==null) {
        // A null name gives a new instance of the default encoder's class.
        Encoder edf = (Encoder) defaultEncoder.getClass().newInstance();
        edf.buffer = new byte[BUFFER_SIZE];
        return edf;
      }
      String uName = name.toUpperCase();
      Object[] c = (Object[]) aliases.get(uName);
      if (c==null) {
        // unknown name: register it as its own type
        c = new Object[] {name};
        aliases.put(uName, c);
      }
      Class encClass;
      // A cached instance serves only as the class to instantiate. Every path except the Charset
      // wrappers returns a fresh object with its own buffer.
      if (c[0] instanceof Encoder) {
        encClass = c[0].getClass();
      } else if (c[0] instanceof Class) {
        encClass = (Class) c[0];
      } else if (c[0] instanceof Charset) {
        return new WrapperForCharset((Charset) c[0]);
      } else {
        try {
          encClass = Class.forName(pack+c[0]+encoder);
        } catch (ClassNotFoundException e) {
          Charset cs = null;
          try {
            cs = Charset.forName((String) c[0]);
          } catch (IllegalCharsetNameException e1) {
          } catch (UnsupportedCharsetException e2) {};
          if (cs==null) {
            throw e; // re throw
          }
          c[0] = cs;
          return new WrapperForCharset(cs);
        }
        c[0] = encClass;
      }
      Encoder e = (Encoder) encClass.newInstance();
      e.buffer = new byte[BUFFER_SIZE];
      return e;
    } catch (ClassNotFoundException | ClassCastException | IllegalAccessException | InstantiationException e) {
      throw (UnsupportedEncodingException) new UnsupportedEncodingException(name).initCause(e);
    }
  }

  /**
  * Return the default encoder.
  *
  * @return Encoder
  */
  public static Encoder getDefaultEncoder() {
    return defaultEncoder;
  }

  /**
  * This method create a new default encoder and returns it.
  *
  * @return defalult Encoder newly created
  */
  public static Encoder newDefaultEncoder() {
    try {
      Encoder e = (Encoder) defaultEncoder.getClass().newInstance();
      e.buffer = new byte[BUFFER_SIZE];
      return e;
    } catch (IllegalAccessException | InstantiationException e) {
      InternalError ie = new InternalError ("Cannot instantiate default Encoder");
      ie.initCause(e);
      throw ie;
    }
  }
  
  public static Encoder wrap(CharsetEncoder ce) {
    return new WrapperForCharset(ce);
  }

  public static Encoder wrap(CharsetDecoder cd) {
    return new WrapperForCharset(cd);
  }

    /**
  * Add an element and keep it mapped treating uppercase conversion.
  */
  private static void addAlias(String alias, String type)
  {
    // Keys are uppercase so lookups ignore case. The type's own entry is created first so every
    // alias shares its array. Example: "latin1" is stored as "LATIN1" with the array of
    // "ISO8859_1".
    String uType = type.toUpperCase();
    Object pair[] = (Object[]) aliases.get(uType);
    if (pair == null) {
      pair = new Object[] {type};
      aliases.put(uType, pair);
    }
    aliases.put(alias.toUpperCase(), pair);
  }

  /**
   * Fills from avail to the end of the buffer. At end of stream, read returns -1 and avail stays
   * unchanged, which is how callers detect the end.
   */
  protected void refillBuffer() throws IOException
  {
    int read = inStream.read(buffer, avail, buffer.length-avail);
    if (read>0) {
      avail += read;
    }
  }

  protected abstract int getNextChar(boolean blocking) throws IOException;

  static {
  // fill list of aliases
  addAlias("ASCII",              "ASCII");                     // default
  addAlias("646",                "ASCII");
  addAlias("IBM367",             "ASCII");
  addAlias("ISO646-US",          "ASCII");
  addAlias("US-ASCII",           "ASCII");

  addAlias("ISO8859_1",          "ISO8859_1");                 // default            
  addAlias("819",                "ISO8859_1");
  addAlias("8859_1",             "ISO8859_1");
  addAlias("CP819",              "ISO8859_1");
  addAlias("IBM-819",            "ISO8859_1");
  addAlias("IBM819",             "ISO8859_1");
  addAlias("ISO-8859-1",         "ISO8859_1");
  addAlias("ISO8859-1",          "ISO8859_1");
  addAlias("ISO_8859-1",         "ISO8859_1");
  addAlias("cp819",              "ISO8859_1");
  addAlias("csISOLatin1",        "ISO8859_1");
  addAlias("iso-ir-100",         "ISO8859_1");
  addAlias("l1",                 "ISO8859_1");
  addAlias("latin1",             "ISO8859_1");
  
  // ISO-8859-15 names resolve to the ISO8859_1 encoder.
  addAlias("ISO-8859-15",        "ISO8859_1");
  addAlias("ISO8859_15",         "ISO8859_1"); 
    
  addAlias("UTF8",               "UTF8");                      // default                     
  addAlias("UTF-8",              "UTF8");

  addAlias("UTF16",              "UTF16");                      // default                     
  addAlias("UTF-16",             "UTF16"); 

  addAlias("UnicodeBigUnmarked", "UnicodeBigUnmarked");
  addAlias("ISO-10646-UCS-2",    "UnicodeBigUnmarked");
  addAlias("UTF-16BE",           "UnicodeBigUnmarked");
  addAlias("X-UTF-16BE",         "UnicodeBigUnmarked");

  addAlias("UnicodeLittleUnmarked", "UnicodeLittleUnmarked");
  addAlias("UTF-16LE",           "UnicodeLittleUnmarked");
  addAlias("X-UTF-16LE",         "UnicodeLittleUnmarked");

  addAlias("UnicodeBig",         "UnicodeBig");
  addAlias("UnicodeLittle",      "UnicodeLittle");
  // Plain "Unicode" resolves to the little-endian encoder.
  addAlias("Unicode",            "UnicodeLittle");
  
  addAlias("Cp1252",             "Cp1252");                    // default
  addAlias("windows-1252",       "Cp1252");
    
  // find out which encoder is default
  try {
    // file.encoding is resolved through the alias map first, so "UTF-8" gives
    // COM.velvivia.io.UTF8Encoder. A name without a matching class falls back to ASCII; an unset
    // property gives "nullEncoder", with the same result.
    defaultType = System.getProperty("file.encoding");
    Object[] defaultStore = defaultType == null ? null : (Object[]) aliases.get(defaultType.toUpperCase());
    if (defaultStore != null) {
      defaultType = (String) defaultStore[0];
    }
    defaultEncoder = (Encoder) Class.forName(pack+defaultType+encoder).newInstance();
    lastEncoder = defaultEncoder;
    lastType = defaultType;
  } catch (Exception e) {
    // try again to initialize class
    try {
      defaultType = "ASCII"; // fallback
      defaultEncoder = (Encoder) Class.forName(pack+defaultType+encoder).newInstance();
      lastEncoder = defaultEncoder;
      lastType = defaultType;
    } catch (ClassCastException crim) {
      // Set before throwing, so getEncoder and newEncoder answer with the ASCII safetyEncoder.
      inAnException = true;
      throw new InternalError("ASCII encoder not derived from Encoder");
    } catch (ClassNotFoundException crim) {
      inAnException = true;
      throw new InternalError("Classpath incorrect"); 
    } catch (IllegalAccessException crim) {
      inAnException = true;
      throw new InternalError("Unable to access: "+crim.getMessage());
    } catch (InstantiationException crim) {
      inAnException = true;
      throw new InternalError(crim.getMessage());
    }
  }
  }

  protected void checkConversion(char[] in, int offset, int len)
  {
    if (len<0) {
      throw new StringIndexOutOfBoundsException(len);
    }
    if (offset<0) {
      throw new StringIndexOutOfBoundsException(offset);
    }
    // A negative sum catches int overflow: offset 1 with len Integer.MAX_VALUE passes the first
    // two checks but wraps below zero.
    if (offset+len>in.length || offset+len<0) {
      throw new StringIndexOutOfBoundsException(offset+len);
    }
  }

  protected void checkConversion(byte[] in, int offset, int len)
  {
    if (len<0) {
      throw new StringIndexOutOfBoundsException(len);
    }
    if (offset<0) {
      throw new StringIndexOutOfBoundsException(offset);
    }
    if (offset+len>in.length || offset+len<0) {
      throw new StringIndexOutOfBoundsException(offset+len);
    }
  }


  /**
   * Appends bytes to the internal buffer and writes a full block each time it reaches BUFFER_SIZE;
   * the remainder stays until flush. Example: with avail 8000 and 500 new bytes, 192 are copied,
   * an 8192-byte block is written, and 308 stay buffered. Needs a buffer of at least BUFFER_SIZE
   * bytes, as newEncoder allocates.
   */
  private void buffer(byte[] buffer) throws IOException
  {
    int len = buffer.length;
    int cp = 0;
    while (len>0) {
      int amount = BUFFER_SIZE-avail;
      if (amount>len) {
        amount = len;
      }
      VelviViaSystem.arraycopyB(buffer, cp, this.buffer, avail, amount);
      avail += amount;
      if (avail==BUFFER_SIZE) {
        outStream.write(this.buffer, 0, BUFFER_SIZE);
        avail = 0;
      } 
      cp += amount;
      len -= amount;
    }
  }
}
