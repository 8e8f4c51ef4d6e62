// Stand-in for the framework's javax.baja.nre.util.TextUtil (see README).
package javax.baja.nre.util;

import java.util.ArrayList;
import java.util.List;

public final class TextUtil
{
  /** Replaces every occurrence of from with to. */
  public static String replace(String text, String from, String to) { return text.replace(from, to); }

  /** Splits at each separator and keeps empty parts: "/a/b" gives "", "a", "b". */
  public static String[] split(String text, char separator)
  {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start))
    {
      parts.add(text.substring(start, i));
      start = i + 1;
    }
    parts.add(text.substring(start));
    return parts.toArray(new String[0]);
  }

  /** Puts zeros in front of the text until it is width characters long. */
  public static String padZeros(String text, int width)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = text.length(); i < width; i++)
    {
      sb.append('0');
    }
    return sb.append(text).toString();
  }
}
