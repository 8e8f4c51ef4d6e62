// Stand-in for the framework's javax.baja.sys.Type (see README): the type of a B class.
package javax.baja.sys;

public final class Type
{
  Type(Class<?> typeClass)
  {
    this.typeClass = typeClass;
  }

  public String getTypeName() { return typeClass.getSimpleName(); }

  /** A new instance made by the class's no-argument constructor. */
  public BObject getInstance()
    throws Exception
  {
    return (BObject) typeClass.getDeclaredConstructor().newInstance();
  }

  private final Class<?> typeClass;
}
