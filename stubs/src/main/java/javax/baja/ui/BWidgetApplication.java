// Stand-in for the framework's javax.baja.ui.BWidgetApplication (see README).
package javax.baja.ui;

import javax.baja.sys.BObject;
import javax.baja.ui.options.OptionsManager;

public class BWidgetApplication
  extends BObject
{
  /** Makes this the running application, as BWidget.getApplication() gives it. */
  public void start() { BWidget.application = this; }

  public OptionsManager getOptionsManager() { return optionsManager; }

  private final OptionsManager optionsManager = new OptionsManager();
}
