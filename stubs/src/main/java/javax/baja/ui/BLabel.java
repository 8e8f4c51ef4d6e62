// Stand-in for the framework's javax.baja.ui.BLabel (see README): a line of text.
package javax.baja.ui;

public class BLabel
  extends BWidget
{
  public BLabel(String text)
  {
    this.text = text;
  }

  protected void showOnConsole() { System.out.println(text); }

  private final String text;
}
