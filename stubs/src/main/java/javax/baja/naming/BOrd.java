// Stand-in for the framework's javax.baja.naming.BOrd (see README). It resolves only
// "local:|module://<module>/<path>": the file <path> packed in that module's jar on the class path.
package javax.baja.naming;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.sys.BObject;

public final class BOrd
{
  public static BOrd make(String ord) { return new BOrd(ord); }

  private BOrd(String ord)
  {
    this.ord = ord;
  }

  public BObject get()
  {
    String prefix = "local:|module://";
    URL url = null;
    if (ord.startsWith(prefix))
    {
      String inModule = ord.substring(prefix.length());
      // The module name before the first '/' is dropped and the path is looked up on the whole
      // class path, so a file of that path in any jar matches, whereas the framework looks only
      // inside the named module.
      url = BOrd.class.getClassLoader().getResource(inModule.substring(inModule.indexOf('/') + 1));
    }
    if (url == null)
    {
      throw new IllegalArgumentException("Cannot resolve " + ord);
    }
    return new ModuleFile(url);
  }

  /** A read-only file of a module. */
  private static final class ModuleFile
    extends BObject
    implements BIFile
  {
    ModuleFile(URL url)
    {
      this.url = url;
    }

    public String getFileName() { return url.getPath().substring(url.getPath().lastIndexOf('/') + 1); }
    public boolean isDirectory() { return false; }
    public BLocalFileStore getStore() { return null; }
    public InputStream getInputStream() throws IOException { return url.openStream(); }
    public OutputStream getOutputStream() throws IOException { throw new IOException("A module file is read-only: " + url); }

    private final URL url;
  }

  private final String ord;
}
