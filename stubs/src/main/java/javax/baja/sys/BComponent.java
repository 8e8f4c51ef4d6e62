// Stand-in for the framework's javax.baja.sys.BComponent (see README).
package javax.baja.sys;

public class BComponent
  extends BComplex
{
}
