// Stand-in for the framework's javax.baja.file.BDirectory (see README): a folder.
package javax.baja.file;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import javax.baja.sys.BObject;

public class BDirectory
  extends BObject
{
  public BDirectory(BLocalFileStore store)
  {
    this.store = store;
  }

  /** The folder's entries, sorted by name. */
  public BIFile[] listFiles()
  {
    File[] files = store.getLocalFile().listFiles();
    if (files == null)
    {
      return new BIFile[0];
    }
    Arrays.sort(files, Comparator.comparing(File::getName));
    BIFile[] entries = new BIFile[files.length];
    for (int i = 0; i < files.length; i++)
    {
      entries[i] = new BLocalFileStore(files[i]);
    }
    return entries;
  }

  private final BLocalFileStore store;
}
