// Stand-in for the framework's javax.baja.workbench.tool.BWbTool (see README): a tool of the
// Workbench Tools menu.
package javax.baja.workbench.tool;

import javax.baja.sys.BObject;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public abstract class BWbTool
  extends BObject
{
  public abstract CommandArtifact invoke(BWbShell shell)
    throws Exception;
}
