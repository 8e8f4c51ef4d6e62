// Stand-in for the framework's javax.baja.workbench.BWbShell (see README): the Workbench window
// that owns a tool's dialogs.
package javax.baja.workbench;

import javax.baja.ui.BWidget;

public class BWbShell
  extends BWidget
{
}
