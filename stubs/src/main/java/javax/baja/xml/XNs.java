// Stand-in for the framework's javax.baja.xml.XNs (see README): an XML namespace.
package javax.baja.xml;

public final class XNs
{
  public XNs(String prefix, String uri)
  {
    this.prefix = prefix;
    this.uri = uri;
  }

  public String prefix() { return prefix; }
  public String uri() { return uri; }

  private final String prefix;
  private final String uri;
}
