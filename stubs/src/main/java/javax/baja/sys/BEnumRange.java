// Stand-in for the framework's javax.baja.sys.BEnumRange (see README): tags with ordinals 0..n-1.
package javax.baja.sys;

public final class BEnumRange
  extends BObject
{
  public static BEnumRange make(String[] tags) { return new BEnumRange(tags.clone()); }

  private BEnumRange(String[] tags)
  {
    this.tags = tags;
  }

  public int[] getOrdinals()
  {
    int[] ordinals = new int[tags.length];
    for (int i = 0; i < ordinals.length; i++)
    {
      ordinals[i] = i;
    }
    return ordinals;
  }

  public boolean isOrdinal(int ordinal) { return ordinal >= 0 && ordinal < tags.length; }

  public String getTag(int ordinal) { return tags[ordinal]; }

  private final String[] tags;
}
