// Stand-in for the framework's javax.baja.file.BLocalFileStore (see README): a file or folder of
// the local file system; it is its own store.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.baja.sys.BObject;

public class BLocalFileStore
  extends BObject
  implements BIFile
{
  public BLocalFileStore(File file)
  {
    this.file = file;
  }

  public File getLocalFile() { return file; }
  public String getFileName() { return file.getName(); }
  public boolean isDirectory() { return file.isDirectory(); }
  public BLocalFileStore getStore() { return this; }
  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }
  public OutputStream getOutputStream() throws IOException { return new FileOutputStream(file); }

  private final File file;
}
