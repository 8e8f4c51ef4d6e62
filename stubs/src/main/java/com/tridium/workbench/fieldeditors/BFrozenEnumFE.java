// Stand-in for the framework's Workbench field editor of an enum (see README). In a dialog it
// lists the range's tags, the selected one marked "*", and takes a tag or its ordinal from
// standard input; an empty line, or the end of the input, keeps the selection.
package com.tridium.workbench.fieldeditors;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.workbench.CannotSaveException;

public class BFrozenEnumFE
  extends BWidget
{
  public void loadValue(BObject value) { this.value = (BEnum) value; }

  /** The enum with the chosen ordinal. */
  public BObject saveValue()
    throws CannotSaveException
  {
    if (value == null)
    {
      throw new CannotSaveException("No value is loaded");
    }
    return value;
  }

  protected void showOnConsole()
  {
    BEnumRange range = value.getRange();
    for (int ordinal : range.getOrdinals())
    {
      System.out.println((ordinal == value.getOrdinal() ? "* " : "  ") + ordinal + " " + range.getTag(ordinal));
    }
    while (true)
    {
      System.out.print("Tag or number (empty keeps " + value.getTag() + "): ");
      System.out.flush();
      String line = BDialog.readLine();
      if (line == null || line.trim().isEmpty())
      {
        return;
      }
      for (int ordinal : range.getOrdinals())
      {
        if (range.getTag(ordinal).equals(line.trim()) || String.valueOf(ordinal).equals(line.trim()))
        {
          value = BDynamicEnum.make(ordinal, range);
          return;
        }
      }
      System.out.println("No entry " + line.trim());
    }
  }

  private BEnum value;
}
