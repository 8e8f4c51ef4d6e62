// Stand-in for the framework's javax.baja.sys.BDynamicEnum (see README).
package javax.baja.sys;

public final class BDynamicEnum
  extends BEnum
{
  public static BDynamicEnum make(int ordinal, BEnumRange range) { return new BDynamicEnum(ordinal, range); }

  private BDynamicEnum(int ordinal, BEnumRange range)
  {
    this.ordinal = ordinal;
    this.range = range;
  }

  public int getOrdinal() { return ordinal; }
  public BEnumRange getRange() { return range; }

  /** The range's tag for the ordinal, or the ordinal as text when the range has none. */
  public String getTag()
  {
    return range.isOrdinal(ordinal) ? range.getTag(ordinal) : String.valueOf(ordinal);
  }

  private final int ordinal;
  private final BEnumRange range;
}
