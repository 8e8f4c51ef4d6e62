// Stand-in for the framework's javax.baja.xml.XWriter (see README): writes UTF-8 XML to a stream,
// plain or as the one entry of a zip, as the framework stores config.bog.
package javax.baja.xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class XWriter
{
  public XWriter(OutputStream out)
  {
    this.out = out;
  }

  /** Zipped output is one zip entry; set before anything is written. */
  public void setZipped(boolean zipped) { this.zipped = zipped; }

  /** Writes the XML declaration. */
  public void prolog() { w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); }

  public XWriter w(String text)
  {
    try
    {
      writer().write(text);
      return this;
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** Finishes the zip entry, if any, and closes the stream. */
  public void close()
    throws IOException
  {
    writer().close();
  }

  /** The text escaped for an attribute value, so that it reads back equal. */
  public static String safe(String text)
  {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray())
    {
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\n': sb.append("&#xa;"); break;
        case '\r': sb.append("&#xd;"); break;
        case '\t': sb.append("&#x9;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private Writer writer()
    throws IOException
  {
    if (writer == null)
    {
      OutputStream target = out;
      if (zipped)
      {
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("file.xml"));
        target = zip;
      }
      writer = new BufferedWriter(new OutputStreamWriter(target, StandardCharsets.UTF_8));
    }
    return writer;
  }

  private final OutputStream out;
  private boolean zipped;
  private Writer writer;
}
