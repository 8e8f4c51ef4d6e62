// Stand-in for the framework's javax.baja.nre.util.FileUtil (see README).
package javax.baja.nre.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtil
{
  public static void move(File from, File to)
    throws IOException
  {
    Files.move(from.toPath(), to.toPath());
  }
}
