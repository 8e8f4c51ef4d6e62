// Stand-in for the framework's javax.baja.ui.BWidget (see README). Dialogs show widgets on the
// console: showOnConsole prints a widget, and by default the widgets it holds, in order.
package javax.baja.ui;

import java.util.ArrayList;
import java.util.List;
import javax.baja.sys.BObject;

public class BWidget
  extends BObject
{
  /** The running application, or null outside one. */
  public static BWidgetApplication getApplication() { return application; }

  protected void showOnConsole()
  {
    for (BWidget child : children)
    {
      child.showOnConsole();
    }
  }

  protected final List<BWidget> children = new ArrayList<>();

  static BWidgetApplication application;
}
