// Stand-in for the Workbench host program (see README): starts the application for the user home
// (the system property niagara.user.home), creates the BWbTool class named on the command line
// and calls invoke(shell), as the Tools menu does.
package javax.baja.workbench;

import javax.baja.ui.BWidgetApplication;
import javax.baja.workbench.tool.BWbTool;

public final class Workbench
{
  public static void main(String[] args)
    throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("usage: java -Dniagara.user.home=<folder> javax.baja.workbench.Workbench <BWbTool class>");
      System.exit(2);
    }
    new BWidgetApplication().start();
    BWbTool tool = (BWbTool) Class.forName(args[0]).getDeclaredConstructor().newInstance();
    tool.invoke(new BWbShell());
  }
}
