/*
 * Runs the converter on an EIB station that also holds a notes file and a backups folder with its
 * own config.bog, then checks that the resulting Site_Knx station keeps the notes, leaves out the
 * nested config.bog and gives the EibNet network the type knx:KnxNetwork.
 */
package com.nordeRio.knxStationConverter;

import static com.nordeRio.knxStationConverter.StationHome.data;
import static com.nordeRio.knxStationConverter.StationHome.xp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;

/** Edition 002 alone: an EIB station's other files come along into the new station. */
public class StationAssetsTest
{
  @Rule
  public StationHome home = new StationHome();

  @Test
  public void eibConversionCopiesTheOtherFilesButNoConfigBog()
    throws Exception
  {
    home.station("Site", data("eib_station.xml"), true);
    Files.writeString(home.file("stations/Site/notes.txt").toPath(), "hello");
    home.station("Site/backups", "<old/>", false);

    // The input lines answer the converter's console dialogs: first the station Site, then OK.
    home.run("Site\nok\n");

    assertEquals("hello", Files.readString(home.file("stations/Site_Knx/notes.txt").toPath()));
    assertFalse(home.file("stations/Site_Knx/backups/config.bog").exists());
    assertEquals("knx:KnxNetwork", xp(home.file("stations/Site_Knx/config.bog"), "//p[@n='EibNet']/@t"));
  }
}
