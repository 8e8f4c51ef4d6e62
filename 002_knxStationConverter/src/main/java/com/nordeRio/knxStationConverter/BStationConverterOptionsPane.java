/*
 * Lets the user pick one entry of the local "~stations" directory and reports the choice.
 * getStationsEnum turns the directory listing into a dynamic enum, escaping each name and
 * preselecting the one equal to the last converted station. The one-argument constructor loads
 * that enum into a frozen enum editor shown beside a label. getStationConverterOptions reads the
 * editor's tag back and unescapes it into a plain holder. The no-argument constructor builds no
 * layout and loads no value.
 */
package com.nordeRio.knxStationConverter;

import com.tridium.workbench.fieldeditors.BFrozenEnumFE;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;

@NiagaraType
public final class BStationConverterOptionsPane
extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BStationConverterOptionsPane()
  {
  }

  public BStationConverterOptionsPane(final String lastConvertedStation)
  {
    station.loadValue(getStationsEnum(lastConvertedStation));

    // Two columns put the label and the editor side by side on one row.
    BGridPane pane = new BGridPane(2);
    pane.add("stationFileLabel", stationFileLabel);
    pane.add("station", station);
    setTop(pane);
  }

  public static BDynamicEnum getStationsEnum(final String lastConvertedStation)
  {
    final Array<String> entries = new Array<String>(String.class);
    int sel = 0;
    BIFile stationsFolder = BFileSystem.INSTANCE.findFile(STATIONS_FILE_PATH);
    // A missing or non-directory folder leaves the list empty, so the enum gets an empty range
    // with ordinal 0.
    if (stationsFolder != null && stationsFolder.isDirectory())
    {
      final BDirectory stationsDir = new BDirectory(stationsFolder.getStore());
      final BIFile[] stations = stationsDir.listFiles();

      for (BIFile file : stations)
      {
        // The match below uses the raw file name, while the stored tag is the escaped form.
        final String entry = file.getFileName();
        // preselect the station that was converted last
        if (entry.equals(lastConvertedStation))
        {
          // Taken before the add, so it equals the index this entry is about to get: with "a",
          // "b", "c" and last station "b", sel becomes 1.
          sel = entries.size();
        }
        entries.add(SlotPath.escape(entry));
      }
    }
    // With no match, sel stays 0 and the first entry is preselected.
    return BDynamicEnum.make(sel, BEnumRange.make(entries.trim()));

  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final FilePath STATIONS_FILE_PATH = new FilePath("~stations");

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BLabel stationFileLabel = new BLabel("Station to convert:");
  private final BFrozenEnumFE station = new BFrozenEnumFE();

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////
  public StationConverterOptions getStationConverterOptions() throws Exception
  {
    StationConverterOptions options = new StationConverterOptions();
    // Unescaping reverses the escape applied when the list was built, giving back the plain file
    // name.
    options.stationName = SlotPath.unescape(((BEnum) station.saveValue()).getTag());
    return options;
  }


  public class StationConverterOptions
  {

    public String stationName;
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationConverterOptionsPane.class);
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
