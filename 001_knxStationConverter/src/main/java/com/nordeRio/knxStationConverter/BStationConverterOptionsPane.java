/*
 * Builds a Workbench pane for choosing one installed station from a drop-down, with the last
 * converted station preselected. The constructor loads the frozen enum editor with the enumeration
 * from getStationsEnum, which lists the entries of the ~stations directory under slot-path escaped
 * names. getStationConverterOptions later reads the selected tag back, unescapes it and returns it
 * in a StationConverterOptions holder.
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
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;

/**
 * &lt;code&gt;BStationConverterOptionsPane&lt;/code&gt;
 */
@NiagaraType
public final class BStationConverterOptionsPane
  extends BEdgePane
{

  /*- Class Decl Info -*/
  public static final Type TYPE = Sys.loadType(BStationConverterOptionsPane.class);

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  public Type getType() { return TYPE; }

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BStationConverterOptionsPane() {}

  /**
   * Construct a new Options Pane.
   *
   * @param lastConvertedStation The last station that was converted
   */
  public BStationConverterOptionsPane(String lastConvertedStation)
  {
    station.loadValue (getStationsEnum (lastConvertedStation));

    // Two columns put the label and the editor side by side in one row.
    BGridPane gridPane = new BGridPane (2);
    gridPane.add ("stationFileLabel", stationFileLabel);
    gridPane.add ("station", station);
    setTop (gridPane);
  }

  /*
   * Returns a dynamic enumeration of all currently installed stations.
   * @param lastConvertedStation The last station that was converted.
   * @return A BDynamicEnum of all the currently installed stations.
   */
  public static final BDynamicEnum getStationsEnum (String lastConvertedStation)
  {
    Array<String>   stationNames = new Array<String> (String.class);
    int             selOrd       = 0;
    BIFile          stationsDir  = BFileSystem.INSTANCE.findFile (STATIONS_FILE_PATH);

    // If ~stations is missing or is not a directory, the enumeration has an empty range and
    // ordinal 0.
    if (stationsDir != null && stationsDir.isDirectory())
    {
      BDirectory    nStationsDir = new BDirectory (stationsDir.getStore());
      BIFile[]      stations     = nStationsDir.listFiles();

      for (int i = 0; i < stations.length; i++)
      {
        String  stationName = stations[i].getFileName();

        // The match is checked before the add, so the current size is the index this name will
        // get; for example, a match on the third entry gives size 2 and ordinal 2. The comparison
        // uses the raw file name, not the escaped tag.
        if (stationName.equals (lastConvertedStation))
          selOrd = stationNames.size();

        // Escaping makes each file name a legal enum tag, and getStationConverterOptions reverses
        // it.
        stationNames.add (SlotPath.escape (stationName));
      }
    }

    return BDynamicEnum.make (selOrd, BEnumRange.make (stationNames.trim()));
  }

  private static final FilePath STATIONS_FILE_PATH = new FilePath ("~stations");

  public StationConverterOptions getStationConverterOptions()
    throws CannotSaveException, Exception
  {
    StationConverterOptions  stationConverterOptions = new StationConverterOptions();

    // Unescaping the selected tag recovers the raw station file name stored by getStationsEnum.
    stationConverterOptions.stationName = SlotPath.unescape (((BDynamicEnum) station.saveValue()).getTag());

    return stationConverterOptions;
  }

  public class StationConverterOptions
  {
    public String  stationName;
  }

  /* Fields */
  private final BLabel      stationFileLabel = new BLabel ("Station to convert:");

  private final BFrozenEnumFE  station = new BFrozenEnumFE();
}
