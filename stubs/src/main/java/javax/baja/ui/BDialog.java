// Stand-in for the framework's javax.baja.ui.BDialog (see README). A dialog talks on the console:
// it prints its title and content, then reads "OK" or "Cancel" from standard input. The end of the
// input counts as Cancel.
package javax.baja.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class BDialog
{
  public static final int OK = 1;
  public static final int CANCEL = 2;
  public static final int OK_CANCEL = OK | CANCEL;
  public static final String ERROR_ICON = "error";

  public static int open(BWidget owner, String title, BWidget content, int buttons)
  {
    System.out.println("== " + title + " ==");
    content.showOnConsole();
    return answer();
  }

  public static int open(BWidget owner, String title, String message, int buttons, Object icon, Throwable ex)
  {
    System.out.println("== " + title + " ==");
    System.out.println(message);
    System.out.println(ex);
    return answer();
  }

  public static void info(BWidget owner, String title, String message)
  {
    System.out.println("== " + title + " ==");
    System.out.println(message);
  }

  /** One line of standard input without its line end, or null at the end of the input. */
  public static String readLine()
  {
    try
    {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b = System.in.read();
      if (b < 0)
      {
        return null;
      }
      for (; b >= 0 && b != '\n'; b = System.in.read())
      {
        line.write(b);
      }
      return line.toString(StandardCharsets.UTF_8).replace("\r", "");
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  private static int answer()
  {
    while (true)
    {
      System.out.print("OK or Cancel? ");
      System.out.flush();
      String line = readLine();
      if (line == null || line.trim().equalsIgnoreCase("cancel"))
      {
        return CANCEL;
      }
      if (line.trim().equalsIgnoreCase("ok"))
      {
        return OK;
      }
    }
  }
}
