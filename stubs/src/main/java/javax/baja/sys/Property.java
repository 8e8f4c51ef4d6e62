// Stand-in for the framework's javax.baja.sys.Property (see README): a slot with a default value.
package javax.baja.sys;

public final class Property
{
  Property(Object defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public Object getDefaultValue() { return defaultValue; }

  private final Object defaultValue;
}
