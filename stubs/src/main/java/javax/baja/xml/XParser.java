// Stand-in for the framework's javax.baja.xml.XParser (see README): parses plain or zipped XML
// (a zip whose first entry holds the XML, as config.bog is stored) with the JDK's SAX parser.
package javax.baja.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.ZipInputStream;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads all of the input with the JDK's SAX parser, or reads the first zip entry when the input
 * starts with "PK". It builds the tree by attaching each element to the one open below it on a
 * stack.
 */
public final class XParser
{
  public static XParser make(File file)
    throws IOException
  {
    return new XParser(new FileInputStream(file));
  }

  public static XParser make(InputStream in) { return new XParser(in); }

  private XParser(InputStream in)
  {
    this.in = in;
  }

  /** Parses the whole input, closes it and returns the root element. */
  public XElem parse()
    throws Exception
  {
    try (InputStream input = new BufferedInputStream(in))
    {
      InputStream xml = input;
      input.mark(2);
      boolean zipped = input.read() == 'P' && input.read() == 'K';
      input.reset();
      if (zipped)
      {
        ZipInputStream zip = new ZipInputStream(input);
        if (zip.getNextEntry() == null)
        {
          throw new IOException("The zip holds no entry");
        }
        xml = zip;
      }
      Handler handler = new Handler();
      SAXParserFactory.newInstance().newSAXParser().parse(xml, handler);
      return handler.root;
    }
  }

  private static final class Handler
    extends DefaultHandler
  {
    public void setDocumentLocator(Locator locator) { this.locator = locator; }

    public void startElement(String uri, String localName, String qName, Attributes attrs)
    {
      XElem elem = new XElem(qName);
      elem.line = locator == null ? 0 : locator.getLineNumber();
      for (int i = 0; i < attrs.getLength(); i++)
      {
        elem.addAttr(attrs.getQName(i), attrs.getValue(i));
      }
      if (open.isEmpty())
      {
        root = elem;
      }
      else
      {
        open.peek().addContent(elem);
      }
      open.push(elem);
    }

    public void endElement(String uri, String localName, String qName) { open.pop(); }

    private Locator locator;
    private XElem root;
    private final Deque<XElem> open = new ArrayDeque<>();
  }

  private final InputStream in;
}
