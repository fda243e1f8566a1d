/*
 * Loads classes and resources from an ordered list of URLs, keeping three side tables (open jar
 * handles, entry prefixes inside jars, and protection domains) whose indices match the URL list.
 * findClass first asks the system loader. It then walks the URLs in order and reads bytes through
 * findClassBytes, which tries a jar stream from existsHereInputStream before falling back to
 * existsHere and a plain URL stream. Those two helpers fill the jar handle and prefix for an index
 * the first time that index is probed, and later lookups reuse them. The protection domain for an
 * index is likewise built once from getPermissions and then cached.
 */
package java.net;

import COM.velvivia.util.VelviViaSystem;
import COM.velvivia.util.ZipFileItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class URLClassLoader
  extends SecureClassLoader
{
  /**
   * Search order; the position of each URL is the index used in the other three vectors.
   */
  private Vector _urls;
  /**
   * Jar handle per index, null until existsHere or existsHereInputStream opens it; findClass reads
   * its manifest when defining packages.
   */
  private Vector _local_jars;
  /**
   * Entry-name prefix inside the jar per index, prepended to relative paths; it is empty when the
   * URL names the jar root.
   */
  private Vector _prefixes;
  /**
   * ProtectionDomain per index, created when the first class is defined from that URL and reused
   * for later classes.
   */
  private Vector _pds;
  private URLStreamHandlerFactory _factory;
  
  public URLClassLoader(URL[] urls)
  {
    this(urls, null, null);
  }
  
  public URLClassLoader(URL[] urls, ClassLoader parent)
  {
    this(urls, parent, null);
  }
  
  public URLClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory)
  {
    super(parent);
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkCreateClassLoader();
    }
    // The side vectors are padded with nulls to the URL count, so get(i) and set(i, ...) work for
    // every index from the start.
    int i = urls.length;
    this._urls = new Vector(i);
    this._pds = new Vector(i);
    this._pds.setSize(i);
    this._local_jars = new Vector(i);
    this._local_jars.setSize(i);
    this._prefixes = new Vector(i);
    this._prefixes.setSize(i);
    // The factory serves the URLs of this loader only.
    this._factory = factory;
    for (int j = 0; j < i; j++) {
      this._urls.add(urls[j]);
    }
  }
  
  /**
   * Returns the first hit in URL order; a malformed-URL or I/O failure while probing any entry
   * ends the search with null instead of trying the remaining URLs.
   */
  public URL findResource(String name)
  {
    int size = this._urls.size();
    for (int i = 0; i < size; i++)
    {
      URL url = (URL)this._urls.get(i);
      if (url != null) {
        try
        {
          URL resource_url = existsHere(name, url, i);
          if (resource_url != null) {
            return resource_url;
          }
        }
        catch (MalformedURLException e)
        {
          return null;
        }
        catch (IOException e)
        {
          return null;
        }
      }
    }
    return null;
  }
  
  /**
   * Collects every hit in URL order. A MalformedURLException becomes an IOException that keeps
   * only the message, and other IOExceptions from existsHere propagate.
   */
  public Enumeration<URL> findResources(String name)
    throws IOException
  {
    Vector found = new Vector();
    int size = this._urls.size();
    for (int i = 0; i < size; i++) {
      URL url = (URL)this._urls.get(i);
      if (url != null)
      {
        URL resource_url = null;
        try
        {
          resource_url = existsHere(name, url, i);
          if (resource_url != null) {
            found.addElement(resource_url);
          }
        }
        catch (MalformedURLException e)
        {
          throw new IOException(e.getMessage());
        }
      }
    }
    return found.elements();
  }
  
  public URL[] getURLs()
  {
    // Locks the Vector's own monitor, the same one its methods use, so the size read and the copy
    // see the same contents.
    synchronized (this._urls)
    {
      URL[] ret = new URL[this._urls.size()];
      this._urls.toArray(ret);
      return ret;
    }
  }
  
  public static URLClassLoader newInstance(URL[] urls)
  {
    return new URLClassLoader(urls, null, null);
  }
  
  public static URLClassLoader newInstance(URL[] urls, ClassLoader parent)
  {
    return new URLClassLoader(urls, parent, null);
  }
  
  /**
   * A class the system loader can supply is never defined here. For "a.b.C" found at the second
   * URL, urlIndex is 1 at the break, so the jar manifest, package and domain all come from index
   * 1.
   */
  protected Class<?> findClass(String name)
    throws ClassNotFoundException
  {
    Exception pendingException = null;
    try
    {
      return findSystemClass(name);
    }
    catch (ClassNotFoundException ignore) {}
    byte[] class_bytes = null;
    Object urlObject = null;
    Enumeration enum_ = this._urls.elements();
    URL url = null;
    int urlIndex = 0;
    while (enum_.hasMoreElements())
    {
      url = (URL)enum_.nextElement();
      if (url != null) {
        try
        {
          class_bytes = findClassBytes(name, url, urlIndex);
        }
        catch (MalformedURLException e)
        {
          pendingException = e;
        }
        catch (IOException e)
        {
          pendingException = e;
        }
        catch (ClassNotFoundException e)
        {
          pendingException = e;
        }
        if (class_bytes != null) {
          break;
        }
      }
      // Advances for null entries too, keeping urlIndex aligned with the positions in _urls.
      urlIndex++;
    }
    if (class_bytes == null) {
      // The cause is the failure of the last URL that threw; it is null when the list is empty or
      // every entry is null.
      throw new ClassNotFoundException(name, pendingException);
    }
    String package_name = null;int lastDot = name.lastIndexOf(".");
    // lastDot > 0 means a class in the unnamed package gets no package, while "a.b.C" yields
    // "a.b".
    if (lastDot > 0) {
      package_name = name.substring(0, lastDot);
    }
    if (package_name != null)
    {
      Package p = getPackage(package_name);
      if (p == null)
      {
        // A package is defined only when the bytes came through an opened jar at this index; other
        // sources leave the package undefined.
        ZipFileItem zf = (ZipFileItem)this._local_jars.get(urlIndex);
        if (zf != null)
        {
          Manifest manifest = zf.getManifest();
          String spec_title = null;String spec_version = null;String spec_vendor = null;
          String impl_title = null;String impl_version = null;String impl_vendor = null;
          if (manifest != null)
          {
            Attributes a = manifest.getMainAttributes();
            if (a != null)
            {
              spec_title = a.getValue(Attributes.Name.SPECIFICATION_TITLE);
              spec_version = a.getValue(Attributes.Name.SPECIFICATION_VERSION);
              spec_vendor = a.getValue(Attributes.Name.SPECIFICATION_VENDOR);
              impl_title = a.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
              impl_version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
              impl_vendor = a.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            }
          }
          try
          {
            definePackage(package_name, spec_title, spec_version, spec_vendor, impl_title, impl_version, impl_vendor, url);
          }
          catch (IllegalArgumentException ignore) {}
        }
      }
    }
    ProtectionDomain pd = (ProtectionDomain)this._pds.get(urlIndex);
    if (pd == null)
    {
      // The CodeSource carries no certificates, so the domain depends only on the URL.
      CodeSource cs = new CodeSource(url, (java.security.cert.Certificate[]) null);
      PermissionCollection coll = getPermissions(cs);
      pd = new ProtectionDomain(cs, coll, this, null);
      this._pds.set(urlIndex, pd);
    }
    try
    {
      return defineClass(name, class_bytes, 0, class_bytes.length, pd);
    }
    catch (LinkageError e)
    {
      // Another definition of the same name already in this loader wins and is returned; otherwise
      // the error is rethrown.
      Class c;
      if ((c = findLoadedClass(name)) != null) {
        return c;
      }
      throw e;
    }
  }
  
  /**
   * Appends a URL at the end of the search order and grows the side vectors so the new index has
   * null slots that are filled lazily.
   */
  protected void addURL(URL url)
  {
    this._urls.add(url);
    this._local_jars.setSize(this._local_jars.size() + 1);
    this._prefixes.setSize(this._local_jars.size() + 1);
    this._pds.setSize(this._pds.size() + 1);
  }
  
  /**
   * Reads the six specification and implementation attributes from the manifest section named
   * after the package rather than the main section; without such a section all six stay null.
   */
  protected Package definePackage(String name, Manifest man, URL url)
    throws IllegalArgumentException
  {
    String spec_title = null;String spec_version = null;String spec_vendor = null;
    String impl_title = null;String impl_version = null;String impl_vendor = null;
    Attributes a = man.getAttributes(name);
    if (a != null)
    {
      spec_title = a.getValue(Attributes.Name.SPECIFICATION_TITLE);
      spec_version = a.getValue(Attributes.Name.SPECIFICATION_VERSION);
      spec_vendor = a.getValue(Attributes.Name.SPECIFICATION_VENDOR);
      impl_title = a.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
      impl_version = a.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
      impl_vendor = a.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
    }
    return definePackage(name, spec_title, spec_version, spec_vendor, impl_title, impl_version, impl_vendor, url);
  }
  
  /**
   * Adds to the inherited permissions. A file URL grants read on that file, or on a directory and
   * everything below it through the "/-" suffix, so file:/opt/lib/ gives "/opt/lib/-". Any other
   * protocol grants accept and connect to the URL's host.
   */
  protected PermissionCollection getPermissions(CodeSource codesource)
  {
    PermissionCollection perms = super.getPermissions(codesource);
    URL url = codesource.getLocation();
    if (url.getProtocol().equals("file"))
    {
      File f = new File(url.getFile());
      StringBuffer name = new StringBuffer(f.getAbsolutePath());
      if (f.isDirectory())
      {
        name.append("/-");
        perms.add(new FilePermission(name.toString(), "read"));
      }
      else
      {
        perms.add(new FilePermission(name.toString(), "read"));
      }
    }
    else
    {
      perms.add(new SocketPermission(url.getHost(), "accept"));
      perms.add(new SocketPermission(url.getHost(), "connect"));
    }
    return perms;
  }
  
  byte[] findClassBytes(String class_name, URL base, int indexcount)
    throws ClassNotFoundException, IOException
  {
    if (base == null) {
      throw new ClassNotFoundException("can't load class " + class_name);
    }
    // Turns "a.b.C" into "a/b/C.class".
    String relative_path = class_name.replace('.', '/');
    relative_path = relative_path + ".class";
    
    InputStream in = null;URL class_url = null;
    try
    {
      in = existsHereInputStream(relative_path, base, indexcount);
    }
    catch (IOException e)
    {
      throw e;
    }
    int bufferSize;
    // With no jar stream the buffer starts at 1024; with one it is sized from the entry's length
    // under the stored prefix.
    if (in == null)
    {
      bufferSize = 1024;
      class_url = existsHere(relative_path, base, indexcount);
      if (class_url == null) {
        throw new ClassNotFoundException(class_name);
      }
      in = class_url.openStream();
    }
    else
    {
      ZipFileItem zf = (ZipFileItem)this._local_jars.get(indexcount);
      bufferSize = (int)zf.getLength((String)this._prefixes.get(indexcount) + relative_path);
    }
    byte[] buf = new byte[bufferSize];
    
    // A single read fills the buffer as far as it can, and one more byte is read to test for the
    // end. If the first read returns 700 of a 700-byte class with a 1024 buffer, the probe gives
    // -1 and a trimmed 700-byte copy is returned.
    int numRead = in.read(buf);
    int b = in.read();
    if (b == -1)
    {
      in.close();
      if (numRead == bufferSize) {
        return buf;
      }
      byte[] ret = new byte[numRead];
      VelviViaSystem.arraycopyB(buf, 0, ret, 0, numRead);
      return ret;
    }
    // Not at the end yet: the bytes so far and the probe byte seed a growing buffer, and the rest
    // is read in bufferSize chunks.
    ByteArrayOutputStream arrayOutput = new ByteArrayOutputStream(bufferSize);
    arrayOutput.write(buf, 0, numRead);
    arrayOutput.write(b);
    try
    {
      while ((numRead = in.read(buf)) != -1) {
        arrayOutput.write(buf, 0, numRead);
      }
      return arrayOutput.toByteArray();
    }
    catch (IOException e)
    {
      throw new ClassNotFoundException(class_name, e);
    }
    catch (IllegalArgumentException e)
    {
      throw new ClassNotFoundException(class_name, e);
    }
    finally
    {
      in.close();arrayOutput.close();
    }
  }
  
  /**
   * A base ending in "/" is resolved directly. A file URL to a jar goes through the cached jar
   * handle, which is opened on first use with an empty prefix. A jar: URL not ending in "/" gives
   * null, and other URLs are wrapped as "jar:...!/" before being resolved.
   */
  private URL existsHere(String relative_path, URL base, int zf_index)
    throws IOException
  {
    if (!base.getFile().endsWith("/"))
    {
      if (base.getProtocol().equals("file"))
      {
        ZipFileItem zf = (ZipFileItem)this._local_jars.get(zf_index);
        if (zf == null)
        {
          URL u = new URL("jar:" + base + "!/");
          JarURLConnection jarConn = (JarURLConnection)u.openConnection();
          zf = new ZipFileItem(jarConn.getJarFile());
          this._local_jars.set(zf_index, zf);
          this._prefixes.set(zf_index, "");
        }
        URL result;
        if ((result = zf.getURL(relative_path)) != null)
        {
          // The URL built from base is preferred when its jar file is canonically the same file as
          // the one in the jar's own URL. For "jar:file:/lib/a.jar!/x/Y.class" the file part
          // "file:/lib/a.jar!/x/Y.class" is cut after its first five characters, up to "!/",
          // giving "/lib/a.jar". Canonical comparison lets "/lib/../lib/a.jar" match.
          URL baseURL = new URL("jar:" + base + "!/" + relative_path);
          String resultName = result.getFile();
          String baseName = baseURL.getFile();
          File resultFile = new File(resultName.substring(5, resultName.indexOf("!/")));
          File baseFile = new File(baseName.substring(5, baseName.indexOf("!/")));
          if (resultFile.getCanonicalFile().compareTo(baseFile.getCanonicalFile()) == 0) {
            return baseURL;
          }
          return result;
        }
        // A name the jar lacks is not in this entry, nor beside the jar.
        return null;
      }
      else
      {
        if (base.getProtocol().equals("jar")) {
          return null;
        }
        base = new URL("jar:" + base + "!/");
      }
    }
    // When a factory is set, its handler for the base's protocol resolves the relative path.
    URL ret = new URL(base, relative_path, this._factory == null ? null : this._factory.createURLStreamHandler(base.getProtocol()));
    

    InputStream cl_is = null;
    try
    {
      cl_is = ret.openStream();
      // The entry counts as present only if it can be opened and read. Any IOException here yields
      // null.
      cl_is.read();
    }
    catch (IOException e)
    {
      return null;
    }
    finally
    {
      if (cl_is != null) {
        cl_is.close();
      }
    }
    return ret;
  }
  
  /**
   * Uses the cached jar with its stored prefix when one exists. Otherwise a jar URL ending "!/"
   * opens the whole jar with an empty prefix. One with a path after "!/" keeps that path as the
   * prefix, so "jar:file:/a.jar!/classes/" reads "classes/a/b/C.class". A directory over a non-jar
   * protocol returns null, and the caller then falls back to existsHere.
   */
  private InputStream existsHereInputStream(String relative_path, URL base, int zf_index)
    throws IOException
  {
    ZipFileItem zf = (ZipFileItem)this._local_jars.get(zf_index);
    if (zf != null) {
      return zf.getInputStream((String)this._prefixes.get(zf_index) + relative_path);
    }
    if ((!base.getFile().endsWith("/")) && (!base.getProtocol().equals("jar"))) {
      base = new URL("jar:" + base + "!/");
    }
    String url = base.toString();
    if (url.startsWith("jar:"))
    {
      if (url.endsWith("!/"))
      {
        JarURLConnection jarConn = (JarURLConnection)base.openConnection();
        zf = new ZipFileItem(jarConn.getJarFile());
        this._local_jars.set(zf_index, zf);
        this._prefixes.set(zf_index, "");
        return zf.getInputStream(relative_path);
      }
      // The connection is opened on an entry URL only to reach its jar file; the prefix is taken
      // from the text after "!/".
      URL u = new URL(url + relative_path);
      String path = url.substring(url.indexOf("!/") + 2);
      JarURLConnection jarConn = (JarURLConnection)u.openConnection();
      zf = new ZipFileItem(jarConn.getJarFile());
      this._local_jars.set(zf_index, zf);
      this._prefixes.set(zf_index, path);
      return zf.getInputStream(path + relative_path);
    }
    return null;
  }
}
