// Stand-in for the framework's javax.baja.ui.pane.BGridPane (see README). On the console the
// widgets stand one under the other, whatever the number of columns.
package javax.baja.ui.pane;

import javax.baja.ui.BWidget;

public class BGridPane
  extends BWidget
{
  public BGridPane(int columns)
  {
  }

  public void add(String name, BWidget widget) { children.add(widget); }
}
