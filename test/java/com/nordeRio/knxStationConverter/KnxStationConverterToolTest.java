/*
 * Each test writes stations into a fresh home, types the dialog answers through run(), and checks
 * the printed dialogs and the files left under stations/. xp() joins the value of each XPath with
 * single spaces, so an expected string lists the values in the order of the XPaths, and one value
 * holding a space, such as "Main Port" or "Hall lights", reads as two words.
 */
package com.nordeRio.knxStationConverter;

import static com.nordeRio.knxStationConverter.StationHome.data;
import static com.nordeRio.knxStationConverter.StationHome.xp;
import static com.nordeRio.knxStationConverter.StationHome.zipped;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import javax.baja.workbench.Workbench;
import org.junit.Rule;
import org.junit.Test;

/** The jobs of the tool, as a user does them: both editions run these. */
public class KnxStationConverterToolTest
{
  /**
   * A new StationHome for each test: its before() points niagara.user.home at a new temporary
   * folder and starts the application, so no test sees another's stations.
   */
  @Rule
  public StationHome home = new StationHome();

  private static final String OPTIONS = "== EIB to KNX Station Converter ==\nStation to convert:\n";
  private static final String ERROR = "== Error converting Station ==\nCould not convert the selected Station.\n";

  @Test
  public void openListsEveryStationEscapedWithTheFirstPreselected()
    throws Exception
  {
    home.station("My Site", data("knx_station.xml"), true);
    // Alpha is only a directory with no config.bog, yet it is listed, ahead of "My Site", whose
    // space shows escaped as $20.
    home.file("stations/Alpha").mkdirs();

    assertTrue(home.run("").startsWith(OPTIONS + "* 0 Alpha\n  1 My$20Site\n"));
  }

  @Test
  public void cancelEndsWithoutWriting()
    throws Exception
  {
    home.station("Site", data("eib_station.xml"), true);
    Map<String, String> before = home.snapshot("");

    String printed = home.run("\ncancel\n");

    // A single "== " heading means only the options dialog appeared before cancel ended the run;
    // the snapshot of the whole home proves nothing was written.
    assertEquals(1, count(printed, "== "));
    assertEquals(before, home.snapshot(""));
  }

  @Test
  public void convertsEibStationIntoNewKnxStation()
    throws Exception
  {
    File source = home.station("Site", data("eib_station.xml"), true);
    // Kept to prove the EIB station's config.bog stays byte for byte the same, since the result
    // goes to a new station with the _Knx suffix.
    byte[] original = Files.readAllBytes(source.toPath());

    String printed = home.run("Site\nok\n");

    assertTrue(printed.contains("EIB Station 'Site' has been converted to KNX Station 'Site_Knx'."));
    assertArrayEquals(original, Files.readAllBytes(source.toPath()));
    File knx = home.file("stations/Site_Knx");
    // Intermediate files stay in the new station: config_eib.xml keeps the EIB type,
    // config_knx.xml still has hideDynamicActions, and config_knx_29.xml, without it, has the same
    // root string value as the zipped config.bog.
    assertEquals("eib:EibnetIpNetwork", xp(new File(knx, "config_eib.xml"), "//p[@n='EibNet']/@t"));
    assertEquals("1", xp(new File(knx, "config_knx.xml"), "count(//p[@n='hideDynamicActions'])"));
    File knx29 = new File(knx, "config_knx_29.xml");
    assertEquals("0", xp(knx29, "count(//p[@n='hideDynamicActions'])"));
    File bog = new File(knx, "config.bog");
    assertTrue(zipped(bog));
    assertEquals(xp(knx29, "/"), xp(bog, "/"));

    String net = "//p[@n='EibNet']";
    String li = net + "/p[@n='localInterfaces']";
    assertEquals("baja$3aUserService;knxnetIp$3aKnxNetwork; knxnetIp$3aKnxNetwork;", xp(bog,
      "//p[@n='localStation']/p[@n='services']/@v", "//p[@n='Other']/p[@n='services']/@v"));
    // The network gets the knx=knxnetIp mapping and loses its a elements and its
    // interMessageDelay, worker and tunnel slots; its poll scheduler has no m attribute.
    assertEquals("knx:KnxNetwork knx=knxnetIp 0 knx:KnxPollScheduler 0", xp(bog, net + "/@t", net + "/@m",
      "count(" + net + "/a | " + net + "/p[@n='interMessageDelay' or @n='worker' or @n='tunnel'])",
      net + "/p[@n='pollScheduler']/@t", "count(" + net + "/p[@n='pollScheduler']/@m)"));
    // LocalInterfaces takes the link layer's place, with handles after the largest one (ff).
    assertEquals("pollScheduler localInterfaces Dev1", xp(bog, net + "/p[1]/@n", net + "/p[2]/@n", net + "/p[3]/@n"));
    assertEquals("knx:LocalInterfaces 100 101 1 enp3s0 Main Port 127.0.0.1", xp(bog, li + "/@t", li + "/@h",
      li + "/p/@h", li + "/p/p[@n='localInterfaceId']/@v", li + "//p[@n='adapterId']/p[@n='adapterId']/@v",
      li + "//p[@n='description']/@v", li + "//p[@n='ipAddress']/@v"));

    // Devices get ids depth first; deviceId and knxInstallation follow the AlarmSourceInfo.
    String dev1 = "//p[@n='Dev1']";
    assertEquals("status alarmSourceInfo deviceId knxInstallation friendlyName points", xp(bog, dev1 + "/p[1]/@n",
      dev1 + "/p[2]/@n", dev1 + "/p[3]/@n", dev1 + "/p[4]/@n", dev1 + "/p[5]/@n", dev1 + "/p[6]/@n"));
    assertEquals("1 2 3", xp(bog, "//p[@n='deviceId']/@v", "//p[@n='Dev2']/p[@n='deviceId']/@v",
      "//p[@n='Dev3']/p[@n='deviceId']/@v"));
    // Dev1 loses its a elements and both worker slots; the Wing folder is retyped as a device
    // folder.
    assertEquals("3 knx:KnxDeviceFolder 0 knx:KnxInstallationRef 1 Hall lights", xp(bog,
      "count(//p[@t='knx:KnxDevice'])", "//p[@n='Wing']/@t",
      "count(" + dev1 + "/a | " + dev1 + "/p[@n='worker' or @n='connectWorker'])",
      dev1 + "/p[@n='knxInstallation']/@t", "//p[@n='knxInstallationIdEnum']/@v", dev1 + "/p[@n='friendlyName']/@v"));

    // Points, in devices and elsewhere in the station.
    assertEquals("knx:KnxPointDeviceExt knx:KnxPointFolder knx:KnxBooleanProxyExt knx:GroupAddresses", xp(bog,
      "//p[@n='points']/@t", "//p[@n='Floor1']/@t", "//p[@n='Lamp']/p[@n='proxyExt']/@t", "//p[@n='groupAddresses']/@t"));
    // Each address is packed by its style: 2563 = 1×2048 + 2×256 + 3, three-level 1/2/3 with the
    // main group in the top five bits; 2050 = 1×2048 + 2, two-level 1/2.
    assertEquals("2563 threeLevel 2050 twoLevel 300 free", xp(bog, "//p[@n='ga1']/p[@n='address']/@v",
      "//p[@n='ga1']/p[@n='style']/@v", "//p[@n='ga2']/p[@n='address']/@v", "//p[@n='ga2']/p[@n='style']/@v",
      "//p[@n='ga3']/p[@n='address']/@v", "//p[@n='ga3']/p[@n='style']/@v"));
    // The last value, count 0, shows that no dataType slot and no t attribute on dataValueTypeId
    // remain.
    assertEquals("DPST-1-1 DPST-9-1 DPST-0-4 DPST-0-16 ascii DPST-1-1 0", xp(bog,
      "//p[@n='Lamp']//p[@n='dataValueTypeId']/@v", "//p[@n='Temp']//p[@n='dataValueTypeId']/@v",
      "//p[@n='Raw4']//p[@n='dataValueTypeId']/@v", "//p[@n='Raw2']//p[@n='dataValueTypeId']/@v",
      "//p[@n='Text']//p[@n='dataValueTypeId']/@v", "//p[@n='Mode']//p[@n='dataValueTypeId']/@v",
      "count(//p[@n='dataType'] | //p[@n='dataValueTypeId']/@t)"));
    assertEquals("knx:KnxEnumProxyExt knx:KnxSwitchOnAction label knx:KnxSwitchToggleAction", xp(bog,
      "//p[@n='Mode']/p/@t", "//p[@n='on']/@t", "//p[@n='on']/p/@n", "//p[@n='toggle']/@t"));
    assertEquals("{on=%lexicon(knxnetIp:on)%;off=%lexicon(knxnetIp:off)%;}", xp(bog, "//p[@n='displayNames']/@v"));
    // The Demux first in the file carries the eib mapping, whatever its type.
    assertEquals("eib=eibnetIp 0", xp(bog, "//p[@n='Status']/@m", "count(//p[@n='Bytes']/@m)"));

    // A link layer slot at its default is absent from the file; a later network still needs the
    // basic mapping.
    home.station("Other", data("eib_station.xml").replace("<p n=\"localIpAddress\" v=\"0@{127$2e0$2e0$2e1=0}\"/>", "")
      .replace("<p n=\"Logic\"", "<p n=\"Other\" t=\"x:OtherNetwork\"><p t=\"basic:BasicPollScheduler\"/></p><p n=\"Logic\""), true);
    // The copy named Other lacks localIpAddress and has an extra network with a BasicPollScheduler
    // put just before Logic.
    assertTrue(home.run("Other\nok\n").contains("has been converted"));
    // Only one ipAddress under localInterfaces is empty, as localIpAddress was missing.
    assertEquals("basic=basic 1", xp(home.file("stations/Other_Knx/config.bog"), net + "/p[@n='pollScheduler']/@m",
      "count(" + li + "//p[@n='ipAddress'][@v=''])"));
  }

  @Test
  public void updatesKnxStationInPlace()
    throws Exception
  {
    // Written as plain XML, so the zipped check below shows the update writes config.bog zipped.
    File bog = home.station("Knx", data("knx_station.xml"), false);
    byte[] original = Files.readAllBytes(bog.toPath());

    String printed = home.run("Knx\nok\n");

    assertTrue(printed.contains("KNX Station 'Knx' has been updated to the latest 'Properties Version'."));
    // Exactly one backup, named with a timestamp down to milliseconds, holding the original bytes.
    File[] backups = bog.getParentFile().listFiles((dir, name) ->
      name.matches("config_backup \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d-\\d{3}\\.bog"));
    assertEquals(1, backups.length);
    assertArrayEquals(original, Files.readAllBytes(backups[0].toPath()));
    // config_before.xml holds two ActionGroupDefs, and config_after.xml matches the new
    // config.bog.
    assertEquals("2", xp(home.file("stations/Knx/config_before.xml"), "count(//p[@t='knx:ActionGroupDef'])"));
    assertEquals(xp(bog, "/"), xp(home.file("stations/Knx/config_after.xml"), "/"));
    assertTrue(zipped(bog));
    // ActionGroupDefs and hideDynamicActions go, while the action group keep and the display names
    // {mine=Mine;} stay.
    assertEquals("0 keep 0 label {mine=Mine;}", xp(bog, "count(//p[@t='knx:ActionGroupDef'])",
      "//p[@n='actionGroups']/p/@n", "count(//p[@n='hideDynamicActions'])", "//p[@n='on']/p/@n",
      "//p[@n='displayNames']/@v"));
  }

  @Test
  public void convertedEibStationCanThenBeUpdated()
    throws Exception
  {
    home.station("Site", data("eib_station.xml"), true);
    home.run("Site\nok\n");

    assertTrue(home.run("Site_Knx\nok\n").contains("KNX Station 'Site_Knx' has been updated"));
    assertEquals("3", xp(home.file("stations/Site_Knx/config.bog"), "count(//p[@t='knx:KnxDevice'])"));
  }

  @Test
  public void stationWithoutExactlyOneNetworkIsNotConverted()
    throws Exception
  {
    // Plain has no network and Twice has two; both get the same refusal, zipped or not, and
    // nothing under stations changes.
    home.station("Plain", "<bajaObjectGraph><p t='b:Station'/></bajaObjectGraph>", true);
    home.station("Twice", "<bajaObjectGraph><p t='b:Station'><p t='d:DriverContainer'>"
      + "<p n='A' t='eib:EibnetIpNetwork'/><p n='B' t='eib:EibnetIpNetwork'/></p></p></bajaObjectGraph>", false);
    Map<String, String> before = home.snapshot("stations");

    for (String station : new String[] {"Plain", "Twice"})
    {
      assertTrue(home.run(station + "\nok\n").endsWith("== KNX Station Updater ==\nKNX Station '" + station
        + "' does not contain any instances of 'KnxNetwork' or 'EibnetIpNetwork' to convert.\n"));
    }
    assertEquals(before, home.snapshot("stations"));
  }

  @Test
  public void failedConversionShowsTheErrorAndOkReopensTheOptions()
    throws Exception
  {
    // Three failures: Broken has no config.bog, BadXml stops mid-tag, and in BadAddress main group
    // 32 needs more than five bits, as 32×2048 = 65536 does not fit in 16 bits.
    home.file("stations/Broken").mkdirs();
    home.station("BadXml", "<bajaObjectGraph><p", false);
    home.station("BadAddress", data("eib_station.xml").replace("1/2/3", "32/0/0"), true);

    // Each station is picked, confirmed with ok, and its error closed with ok, which reopens the
    // options; cancel on the third error ends the run, so the output stops at that prompt.
    String printed = home.run("Broken\nok\nok\nBadXml\nok\nok\nBadAddress\nok\ncancel\n");

    assertEquals(3, count(printed, OPTIONS));
    assertEquals(3, count(printed, ERROR));
    assertTrue(printed.contains("config.bog (No such file or directory)"));
    assertTrue(printed.contains("SAXParseException"));
    assertTrue(printed.endsWith("32/0/0'\nOK or Cancel? "));
  }

  @Test
  public void chosenStationIsPreselectedAfterARestart()
    throws Exception
  {
    home.file("stations/Alpha").mkdirs();
    home.file("stations/Beta").mkdirs();
    // The conversion fails: Beta has no config.bog.
    home.run("Beta\nok\ncancel\n");

    // A new JVM on the same home with stdin closed at once: Beta, chosen before the failed run, is
    // preselected, so the choice outlives the process.
    Process restarted = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-Dniagara.user.home=" + home.getRoot(), "-cp", System.getProperty("java.class.path"),
      Workbench.class.getName(), BKnxStationConverterTool.class.getName()).redirectErrorStream(true).start();
    restarted.getOutputStream().close();
    String printed = new String(restarted.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

    assertEquals(0, restarted.waitFor());
    assertTrue(printed, printed.startsWith(OPTIONS + "  0 Alpha\n* 1 Beta\n"));
  }

  private static int count(String text, String part)
  {
    // The limit -1 keeps trailing empty pieces, so a trailing match still counts: "x== y== "
    // splits into three pieces, giving 2.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }
}
