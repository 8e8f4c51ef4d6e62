// Stand-in for the framework's javax.baja.file.BIFile (see README): a file or folder.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BIFile
{
  String getFileName();
  boolean isDirectory();
  BLocalFileStore getStore();
  InputStream getInputStream() throws IOException;
  OutputStream getOutputStream() throws IOException;
}
