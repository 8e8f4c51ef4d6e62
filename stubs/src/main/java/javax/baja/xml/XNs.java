// Stand-in for the framework's javax.baja.xml.XNs (see README): an XML namespace. The parser here
// keeps prefixed names whole, so parsed elements carry none.
package javax.baja.xml;

public final class XNs
{
}
