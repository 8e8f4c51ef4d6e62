// Stand-in for the framework's javax.baja.sys.BObject (see README): the root of all B classes.
package javax.baja.sys;

public class BObject
{
  public Type getType() { return Sys.loadType(getClass()); }
}
