// Stand-in for the framework's javax.baja.sys.BComplex (see README): holds property values.
package javax.baja.sys;

import java.util.HashMap;
import java.util.Map;

public class BComplex
  extends BObject
{
  /** The flags and facets are not used here. */
  protected static Property newProperty(int flags, Object defaultValue, Object facets)
  {
    return new Property(defaultValue);
  }

  public String getString(Property property)
  {
    return (String) values.getOrDefault(property, property.getDefaultValue());
  }

  /** The context is not used here. */
  public void setString(Property property, String value, Object context)
  {
    values.put(property, value);
  }

  private final Map<Property, Object> values = new HashMap<>();
}
