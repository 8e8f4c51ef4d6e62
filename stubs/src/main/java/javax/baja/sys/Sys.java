// Stand-in for the framework's javax.baja.sys.Sys (see README).
package javax.baja.sys;

import java.io.File;

public final class Sys
{
  public static Type loadType(Class<?> typeClass) { return new Type(typeClass); }

  /** The system property niagara.user.home, or the working folder when it is unset. */
  public static File getUserHome()
  {
    return new File(System.getProperty("niagara.user.home", System.getProperty("user.dir")));
  }
}
