// Stand-in for the framework's javax.baja.sys.BEnum (see README): an ordinal in a range of tags.
package javax.baja.sys;

public abstract class BEnum
  extends BObject
{
  public abstract int getOrdinal();
  public abstract String getTag();
  public abstract BEnumRange getRange();
}
