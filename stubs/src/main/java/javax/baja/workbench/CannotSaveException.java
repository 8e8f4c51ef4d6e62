// Stand-in for the framework's javax.baja.workbench.CannotSaveException (see README).
package javax.baja.workbench;

public class CannotSaveException
  extends Exception
{
  public CannotSaveException(String message)
  {
    super(message);
  }
}
