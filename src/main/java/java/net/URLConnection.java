/*
 * Abstract base for a protocol connection to a URL. It holds per-connection request settings that
 * can only change while connected is false, and it derives typed header values (length, dates,
 * encoding) from getHeaderField, which returns null here until a subclass supplies headers.
 * getContent chooses a ContentHandler by declared type, then file name, then stream sniffing, and
 * the default factory's handlers are cached per MIME type in a shared map. The date parsers and
 * the handler cache are static and used under the class lock.
 */
package java.net;

import COM.velvivia.www.PERCContentHandlerFactory;
import COM.velvivia.www.PERCDefaultFileNameMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AllPermission;
import java.security.Permission;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class URLConnection
{
  /**
   * Zero until set; like the other request settings it can only change before connecting.
   */
  protected long ifModifiedSince;
  public URL url;
  protected boolean connected;
  public boolean useCaches;
  public boolean allowUserInteraction;
  public boolean doInput;
  public boolean doOutput;
  /**
   * Milliseconds; the setters reject negative values and zero is the initial value.
   */
  private int connectTimeout;
  private int readTimeout;
  /**
   * Created together on the first header date parse, and used only under the class lock because
   * SimpleDateFormat keeps mutable parse state.
   */
  private static SimpleDateFormat rfc_1123_date_format;
  private static SimpleDateFormat rfc_850_date_format;
  private static SimpleDateFormat asctime_date_format;
  /**
   * Set at most once and asked before the default factory; its handlers are not cached.
   */
  private static ContentHandlerFactory content_factory;
  private static ContentHandlerFactory default_content_factory;
  private static FileNameMap fileNameMap;
  /**
   * Maps a MIME type without parameters to a handler; only handlers from the default factory are
   * stored.
   */
  private static HashMap contentHandlerCache;
  public static boolean defaultUseCaches;
  public static boolean defaultAllowUserInteraction;
  
  /**
   * The static defaults are copied here, so changing them later affects only connections created
   * afterwards.
   */
  protected URLConnection(URL url)
  {
    this.url = url;
    this.useCaches = defaultUseCaches;
    this.allowUserInteraction = defaultAllowUserInteraction;
    this.doInput = true;
    this.doOutput = false;
  }
  
  public abstract void connect()
    throws IOException;
  
  public Object getContent()
    throws IOException
  {
    // The stream is opened first so content sniffing can read from it if the headers give no type.
    InputStream is = getInputStream();
    ContentHandler handler = getContentHandler(is);
    if (handler == null) {
      return is;
    }
    return handler.getContent(this);
  }
  
  public Object getContent(Class[] classes)
    throws IOException
  {
    InputStream is = getInputStream();
    ContentHandler handler = getContentHandler(is);
    if (handler == null) {
      return is;
    }
    return handler.getContent(this, classes);
  }
  
  public Permission getPermission()
    throws IOException
  {
    return new AllPermission(this.url.toString(), "");
  }
  
  public InputStream getInputStream()
    throws IOException
  {
    throw new UnknownServiceException("protocol doesn't support input");
  }
  
  public OutputStream getOutputStream()
    throws IOException
  {
    throw new UnknownServiceException("protocol doesn't support output");
  }
  
  public String getContentEncoding()
  {
    return getHeaderField("content-encoding");
  }
  
  public int getContentLength()
  {
    // Returns -1 when the header is absent or not a number.
    return getHeaderFieldInt("content-length", -1);
  }
  
  public String getContentType()
  {
    return getHeaderField("content-type");
  }
  
  public long getDate()
  {
    return getHeaderFieldDate("date", 0L);
  }
  
  public long getExpiration()
  {
    return getHeaderFieldDate("expires", 0L);
  }
  
  public String getHeaderField(int n)
  {
    return null;
  }
  
  public String getHeaderField(String name)
  {
    return null;
  }
  
  public long getHeaderFieldDate(String field, long defaultValue)
  {
    // Three formats are tried in order, each parsing from offset 0 without having to consume the
    // whole string. The asctime form has no zone, so " GMT" is appended before it is parsed.
    String date_string = getHeaderField(field);
    if (date_string == null) {
      return defaultValue;
    }
    synchronized (URLConnection.class)
    {
      if (rfc_1123_date_format == null)
      {
        rfc_1123_date_format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        rfc_850_date_format = new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss z", Locale.US);
        asctime_date_format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy z", Locale.US);
      }
      Date d = rfc_1123_date_format.parse(date_string, new ParsePosition(0));
      if (d != null) {
        return d.getTime();
      }
      d = rfc_850_date_format.parse(date_string, new ParsePosition(0));
      if (d != null) {
        return d.getTime();
      }
      d = asctime_date_format.parse(date_string + " " + "GMT", new ParsePosition(0));
      if (d != null) {
        return d.getTime();
      }
    }
    return defaultValue;
  }
  
  public int getHeaderFieldInt(String field, int default_val)
  {
    String str_val = getHeaderField(field);
    if (str_val == null) {
      return default_val;
    }
    try
    {
      // Integer.decode also accepts hex and octal, so "0x1F" gives 31 and "010" gives 8.
      return Integer.decode(str_val).intValue();
    }
    catch (NumberFormatException e) {}
    return default_val;
  }
  
  public String getHeaderFieldKey(int n)
  {
    return null;
  }
  
  public Map<String, List<String>> getHeaderFields()
  {
    return Collections.emptyMap();
  }
  
  public long getLastModified()
  {
    return getHeaderFieldDate("last-modified", 0L);
  }
  
  public String getRequestProperty(String key)
  {
    return null;
  }
  
  public void setRequestProperty(String key, String value)
  {
    // Only the connection state and the key are checked here; no property is stored.
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    if (key == null) {
      throw new NullPointerException("key is null");
    }
  }
  
  public void addRequestProperty(String key, String value)
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    if (key == null) {
      throw new NullPointerException("key is null");
    }
  }
  
  public Map<String, List<String>> getRequestProperties()
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    return Collections.emptyMap();
  }
  
  public boolean getDefaultUseCaches()
  {
    return defaultUseCaches;
  }
  
  public boolean getUseCaches()
  {
    return this.useCaches;
  }
  
  /**
   * An instance method that changes the static default, so it affects every connection created
   * afterwards.
   */
  public void setDefaultUseCaches(boolean defaultUseCaches)
  {
    URLConnection.defaultUseCaches = defaultUseCaches;
  }
  
  public void setUseCaches(boolean useCaches)
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    this.useCaches = useCaches;
  }
  
  public long getIfModifiedSince()
  {
    return this.ifModifiedSince;
  }
  
  public void setIfModifiedSince(long ifModifiedSince)
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    this.ifModifiedSince = ifModifiedSince;
  }
  
  public boolean getAllowUserInteraction()
  {
    return this.allowUserInteraction;
  }
  
  public void setAllowUserInteraction(boolean allowUserInteraction)
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    this.allowUserInteraction = allowUserInteraction;
  }
  
  public boolean getDoInput()
  {
    return this.doInput;
  }
  
  public boolean getDoOutput()
  {
    return this.doOutput;
  }
  
  public void setDoInput(boolean doInput)
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    this.doInput = doInput;
  }
  
  public void setDoOutput(boolean doOutput)
  {
    if (this.connected) {
      throw new IllegalStateException("Already connected");
    }
    this.doOutput = doOutput;
  }
  
  public URL getURL()
  {
    return this.url;
  }
  
  public String toString()
  {
    return getClass().getName() + ":" + this.url.toString();
  }
  
  public int getConnectTimeout()
  {
    return this.connectTimeout;
  }
  
  public int getReadTimeout()
  {
    return this.readTimeout;
  }
  
  public void setConnectTimeout(int timeoutMillis)
  {
    if (timeoutMillis < 0) {
      throw new IllegalArgumentException("timeouts can't be negative");
    }
    this.connectTimeout = timeoutMillis;
  }
  
  public void setReadTimeout(int timeoutMillis)
  {
    if (timeoutMillis < 0) {
      throw new IllegalArgumentException("timeouts can't be negative");
    }
    this.readTimeout = timeoutMillis;
  }
  
  /**
   * The factory can be set once; a second call throws Error even with the same factory, after the
   * security check.
   */
  public static synchronized void setContentHandlerFactory(ContentHandlerFactory fac)
  {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkSetFactory();
    }
    if (content_factory == null) {
      content_factory = fac;
    } else {
      throw new Error("factory already defined");
    }
  }
  
  @Deprecated
  public static String getDefaultRequestProperty(String key)
  {
    return null;
  }
  
  @Deprecated
  public static void setDefaultRequestProperty(String key, String value) {}
  
  public static boolean getDefaultAllowUserInteraction()
  {
    return defaultAllowUserInteraction;
  }
  
  public static void setDefaultAllowUserInteraction(boolean defaultAllowUserInteraction)
  {
    URLConnection.defaultAllowUserInteraction = defaultAllowUserInteraction;
  }
  
  public static FileNameMap getFileNameMap()
  {
    return fileNameMap;
  }
  
  public static void setFileNameMap(FileNameMap map)
  {
    fileNameMap = map;
  }
  
  /**
   * A name that parses as a URL is looked up by its file part only, anything else by the raw
   * string; the result is null when no map is set.
   */
  public static String guessContentTypeFromName(String fname)
  {
    String ret = null;
    if (fileNameMap != null) {
      try
      {
        URL url = new URL(fname);
        ret = fileNameMap.getContentTypeFor(url.getFile());
      }
      catch (MalformedURLException e)
      {
        ret = fileNameMap.getContentTypeFor(fname);
      }
    }
    return ret;
  }
  
  /**
   * Mark and reset leave the sniffed bytes in the stream. Eleven bytes are read into a 12-byte
   * array, so the last slot stays zero, and an early end of stream stores -1 as a byte. Streams
   * without mark support give null.
   */
  public static String guessContentTypeFromStream(InputStream is)
    throws IOException
  {
    byte[] tst = new byte[12];
    if (is.markSupported())
    {
      is.mark(12);
      for (int i = 0; i < 11; i++) {
        tst[i] = ((byte)is.read());
      }
      is.reset();
      return compareToType(tst);
    }
    return null;
  }
  
  /**
   * Text markers are searched anywhere in the uppercased bytes before the leading binary
   * signatures are compared, so a text match wins.
   */
  private static String compareToType(byte[] bytes)
  {
    String s = new String(bytes);
    s = s.toUpperCase();
    if (s.indexOf("<HTML>") != -1) {
      return "text/html";
    }
    if (s.indexOf("GIF") != -1) {
      return "image/gif";
    }
    if (s.indexOf("JFIF") != -1) {
      return "image/jpeg";
    }
    if ((bytes.length >= 4) && (bytes[0] == -54) && (bytes[1] == -2) && (bytes[2] == -70) && (bytes[3] == -66)) {
      return "application/java-vm";
    }
    if ((bytes.length >= 2) && (bytes[0] == -84) && (bytes[1] == -19)) {
      return "application/x-java-serialized-object";
    }
    return null;
  }
  
  /**
   * The type comes from the header, then the URL's name, then sniffing, and "content/unknown" is
   * used if all three fail. Parameters are dropped, so "text/html; charset=UTF-8" becomes
   * "text/html". A cached handler is returned ahead of the user factory. If no handler is found,
   * an IOException is thrown.
   */
  private ContentHandler getContentHandler(InputStream is)
    throws IOException
  {
    ContentHandler ret = null;
    String type = getContentType();
    if (type == null)
    {
      type = guessContentTypeFromName(this.url.toString());
      if (type == null)
      {
        type = guessContentTypeFromStream(is);
        if (type == null) {
          type = "content/unknown";
        }
      }
    }
    int param_offset = type.indexOf(';');
    if (param_offset != -1) {
      type = type.substring(0, param_offset);
    }
    synchronized (URLConnection.class)
    {
      Object cachedObj = contentHandlerCache.get(type);
      if (cachedObj != null) {
        return (ContentHandler)cachedObj;
      }
      if (content_factory != null) {
        ret = content_factory.createContentHandler(type);
      }
      if ((ret == null) && ((ret = default_content_factory.createContentHandler(type)) != null)) {
        contentHandlerCache.put(type, ret);
      }
    }
    if (ret == null) {
      throw new IOException("No content handler found for response");
    }
    return ret;
  }
  
  /**
   * The date formats start null for lazy creation, no user factory is set, caching starts on and
   * user interaction starts off.
   */
  static
  {
    rfc_1123_date_format = null;rfc_850_date_format = null;asctime_date_format = null;
    content_factory = null;
    default_content_factory = new PERCContentHandlerFactory();
    fileNameMap = new PERCDefaultFileNameMap();
    contentHandlerCache = new HashMap();
    defaultUseCaches = true;
    defaultAllowUserInteraction = false;
  }
}
