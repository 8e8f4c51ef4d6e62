// Stand-in for the framework's javax.baja.xml.XElem (see README): an XML element with its
// attributes in order and its child elements. Text content is not kept: station files have none.
package javax.baja.xml;

import java.util.ArrayList;
import java.util.List;

public class XElem
{
  public XElem()
  {
  }

  public XElem(String name)
  {
    this.name = name;
  }

  public String name() { return name; }
  public void setName(String name) { this.name = name; }
  public XNs ns() { return ns; }
  public void setNs(XNs ns) { this.ns = ns; }

  /** The line of the source where a parsed element starts; 0 for an element made in code. */
  public int line() { return line; }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public int attrSize() { return attrNames.size(); }
  public String attrName(int index) { return attrNames.get(index); }
  public String attrValue(int index) { return attrValues.get(index); }

  /** The index of the named attribute, or -1 when it is absent. */
  public int attrIndex(String attrName) { return attrNames.indexOf(attrName); }

  public void setAttr(int index, String value) { attrValues.set(index, value); }

  /** Replaces the value of the named attribute, or appends the attribute when it is absent. */
  public void setAttr(String attrName, String value)
  {
    int index = attrIndex(attrName);
    if (index >= 0)
    {
      setAttr(index, value);
    }
    else
    {
      addAttr(attrName, value);
    }
  }

  public void addAttr(String attrName, String value)
  {
    attrNames.add(attrName);
    attrValues.add(value);
  }

  public void removeAttr(String attrName)
  {
    int index = attrIndex(attrName);
    if (index >= 0)
    {
      attrNames.remove(index);
      attrValues.remove(index);
    }
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  public XElem[] elems() { return content.toArray(new XElem[0]); }

  /** The child elements with the given name, in order. */
  public XElem[] elems(String elemName)
  {
    List<XElem> named = new ArrayList<>();
    for (XElem elem : content)
    {
      if (elem.name.equals(elemName))
      {
        named.add(elem);
      }
    }
    return named.toArray(new XElem[0]);
  }

  public void addContent(XElem elem) { content.add(elem); }
  public void addContent(int index, XElem elem) { content.add(index, elem); }
  public void replaceContent(int index, XElem elem) { content.set(index, elem); }

  /** Removes the child that is this very element; nothing happens for null or a non-child. */
  public void removeContent(XElem elem) { content.remove(elem); }

  /** The index of the child that is this very element, or -1 for null or a non-child. */
  public int contentIndex(XElem elem) { return content.indexOf(elem); }

  /** The element with its name, namespace and attributes, without children. */
  public XElem copy()
  {
    XElem copy = new XElem(name);
    copy.ns = ns;
    copy.line = line;
    copy.attrNames.addAll(attrNames);
    copy.attrValues.addAll(attrValues);
    return copy;
  }

  /** The element and its whole subtree. */
  public XElem deepcopy()
  {
    XElem copy = copy();
    for (XElem elem : content)
    {
      copy.content.add(elem.deepcopy());
    }
    return copy;
  }

////////////////////////////////////////////////////////////////
// Writing
////////////////////////////////////////////////////////////////

  /** Writes the element and its subtree, indented by two spaces a level. */
  public void write(XWriter out)
  {
    write(out, "");
  }

  private void write(XWriter out, String indent)
  {
    out.w(indent).w("<").w(name);
    for (int i = 0; i < attrSize(); i++)
    {
      out.w(" ").w(attrName(i)).w("=\"").w(XWriter.safe(attrValue(i))).w("\"");
    }
    if (content.isEmpty())
    {
      out.w("/>\n");
      return;
    }
    out.w(">\n");
    for (XElem elem : content)
    {
      elem.write(out, indent + "  ");
    }
    out.w(indent).w("</").w(name).w(">\n");
  }

  private String name;
  private XNs ns;
  int line;
  private final List<String> attrNames = new ArrayList<>();
  private final List<String> attrValues = new ArrayList<>();
  private final List<XElem> content = new ArrayList<>();
}
