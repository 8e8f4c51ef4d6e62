// Stand-in for the framework's javax.baja.sys.Property (see README): a slot with a default value.
package javax.baja.sys;

public final class Property
{
  Property(int flags, Object defaultValue)
  {
    this.flags = flags;
    this.defaultValue = defaultValue;
  }

  public int getFlags() { return flags; }
  public Object getDefaultValue() { return defaultValue; }

  private final int flags;
  private final Object defaultValue;
}
