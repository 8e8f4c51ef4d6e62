// Stand-in for the framework's options manager (see README): gives a user's saved options.
package javax.baja.ui.options;

import javax.baja.sys.Type;

public final class OptionsManager
{
  /** The options object of the type, holding the values this user last saved; defaults when none. */
  public BUserOptions load(Type type)
  {
    try
    {
      return BUserOptions.load(type);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot load the options " + type.getTypeName(), e);
    }
  }
}
