package com.nordeRio.knxStationConverter;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.baja.ui.BWidgetApplication;
import javax.baja.workbench.BWbShell;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * A user home for one test, with the stand-in Workbench started for it. Its stations/ is
 * ~stations.
 */
public class StationHome
  extends TemporaryFolder
{
  @Override
  protected void before()
    throws Throwable
  {
    super.before();
    System.setProperty("niagara.user.home", getRoot().getPath());
    new BWidgetApplication().start();
  }

  public File file(String path) { return new File(getRoot(), path); }

  /** Writes stations/name/config.bog, zipped as the framework stores it, or as plain XML. */
  public File station(String name, String xml, boolean zipped)
    throws IOException
  {
    File bog = file("stations/" + name + "/config.bog");
    bog.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(bog))
    {
      if (zipped)
      {
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("file.xml"));
        zip.write(xml.getBytes(UTF_8));
        zip.finish();
      }
      else
      {
        out.write(xml.getBytes(UTF_8));
      }
    }
    return bog;
  }

  /** A station file of test/data. */
  public static String data(String name)
    throws IOException
  {
    return Files.readString(Paths.get("../test/data", name));
  }

  /**
   * Picks the tool from the Tools menu: invoke() with the answers typed to its dialogs. Returns
   * what the dialogs printed.
   */
  public String run(String answers)
    throws Exception
  {
    PrintStream out = System.out;
    InputStream in = System.in;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, UTF_8));
    System.setIn(new ByteArrayInputStream(answers.getBytes(UTF_8)));
    try
    {
      new BKnxStationConverterTool().invoke(new BWbShell());
    }
    finally
    {
      System.setOut(out);
      System.setIn(in);
    }
    return printed.toString(UTF_8);
  }

  /** Every file below the path, with its content. */
  public Map<String, String> snapshot(String path)
    throws IOException
  {
    Map<String, String> files = new TreeMap<>();
    try (Stream<Path> walk = Files.walk(file(path).toPath()))
    {
      for (Path p : (Iterable<Path>) walk::iterator)
      {
        files.put(p.toString(), Files.isDirectory(p) ? "" : new String(Files.readAllBytes(p), UTF_8));
      }
    }
    return files;
  }

  public static boolean zipped(File file)
    throws IOException
  {
    return zipped(Files.readAllBytes(file.toPath()));
  }

  private static boolean zipped(byte[] bytes) { return bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K'; }

  /** The values of the XPaths in a written file, plain or zipped, separated by spaces. */
  public static String xp(File file, String... xpaths)
    throws Exception
  {
    byte[] bytes = Files.readAllBytes(file.toPath());
    InputStream in = new ByteArrayInputStream(bytes);
    if (zipped(bytes))
    {
      in = new ZipInputStream(in);
      ((ZipInputStream) in).getNextEntry();
    }
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    XPath xPath = XPathFactory.newInstance().newXPath();
    StringJoiner values = new StringJoiner(" ");
    for (String xpath : xpaths)
    {
      values.add(xPath.evaluate(xpath, doc));
    }
    return values.toString();
  }
}
