// Stand-in for the framework's javax.baja.file.BFileSystem (see README): the local file system,
// with "~" paths under the user home (Sys.getUserHome()).
package javax.baja.file;

import java.io.File;
import java.io.IOException;
import javax.baja.sys.Sys;

public final class BFileSystem
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  private BFileSystem()
  {
  }

  public File pathToLocalFile(FilePath path)
  {
    String body = path.getBody();
    return body.startsWith("~") ? new File(Sys.getUserHome(), body.substring(1)) : new File(body);
  }

  /** The file or folder at the path, or null when there is none. */
  public BIFile findFile(FilePath path)
  {
    File file = pathToLocalFile(path);
    return file.exists() ? new BLocalFileStore(file) : null;
  }

  /** Creates the missing parent folders and the file, and returns it. */
  public BIFile makeFile(FilePath path)
    throws IOException
  {
    File file = pathToLocalFile(path).getAbsoluteFile();
    file.getParentFile().mkdirs();
    file.createNewFile();
    return new BLocalFileStore(file);
  }
}
