// Stand-in for the framework's javax.baja.naming.SlotPath (see README): slot name escaping.
// Letters, digits and '_' stand as they are, a digit not first; any other character becomes '$'
// and two hex digits, or "$u" and four above 0xff.
package javax.baja.naming;

public final class SlotPath
{
  public static String escape(String name)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
      if (letter || (i > 0 && c >= '0' && c <= '9'))
      {
        sb.append(c);
      }
      else if (c > 0xff)
      {
        sb.append(String.format("$u%04x", (int) c));
      }
      else
      {
        sb.append(String.format("$%02x", (int) c));
      }
    }
    return sb.toString();
  }

  public static String unescape(String name)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c != '$')
      {
        sb.append(c);
      }
      else if (name.charAt(i + 1) == 'u')
      {
        sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
        i += 5;
      }
      else
      {
        sb.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
        i += 2;
      }
    }
    return sb.toString();
  }
}
