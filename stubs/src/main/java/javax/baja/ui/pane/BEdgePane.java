// Stand-in for the framework's javax.baja.ui.pane.BEdgePane (see README).
package javax.baja.ui.pane;

import javax.baja.ui.BWidget;

public class BEdgePane
  extends BWidget
{
  public void setTop(BWidget top)
  {
    children.clear();
    children.add(top);
  }
}
