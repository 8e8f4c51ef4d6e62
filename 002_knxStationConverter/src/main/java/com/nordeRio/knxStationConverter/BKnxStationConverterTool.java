/*
 * Rewrites a station's config.bog, parsed as an XML tree, in one of two ways: it converts a
 * station from the EIB driver to the KNX driver, or it updates a station already on the KNX driver
 * to a newer property layout. invoke keeps the shell for every dialog and runs a loop that asks
 * for a station until a conversion succeeds or the user cancels. convertStationFile chooses the
 * path by which network type sits under the driver container. It then changes the single parsed
 * tree in place through a chain of transform methods and writes plain XML snapshots between stages
 * before the final zipped config.bog. The transforms find elements with a small path matcher over
 * XElem children, and the EIB path also copies structure from a default KNX station in this module
 * and numbers devices through the shared lastDeviceId counter.
 */
package com.nordeRio.knxStationConverter;

import com.nordeRio.knxnetIp.addresses.BGroupAddress;
import com.nordeRio.knxnetIp.wb.BImportEtsProjectFilePane;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbTool;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * Station Converter WbTool.
 */
@NiagaraType
public final class BKnxStationConverterTool
  extends BWbTool
{

//region Lifecycle

  /**
   * Returns the type of this object.
   *
   * @return the type of this object.
   */
  @Override
  public Type getType() { return TYPE; }

  /**
   * Type definition for this class.
   */
  public static final Type TYPE = Sys.loadType(BKnxStationConverterTool.class);

//endregion Lifecycle

//region Command

  /**
   * Present a dialog to the user allowing them to select a Station to convert
   */
  @Override
  public CommandArtifact invoke(BWbShell shell)
    throws Exception {

    // The shell is kept in a field because the dialogs opened further down the call chain need it
    // as their owner.
    this.shell = shell;
    convertStation();
    return null;
  }

  private void convertStation()
    throws Exception {
    // Persisted tool options supply the station converted last time, which is handed to the
    // options pane.
    BStationConverterOptions scOptions = BStationConverterOptions.make();

    BStationConverterOptionsPane optionsPane = new BStationConverterOptionsPane(scOptions.getLastStationConverted());
    boolean bFinished = false;
    // The loop ends on Cancel in the options dialog, on success, or on Cancel in the error dialog;
    // OK in the error dialog reopens the options so the user can retry or pick another station.
    while (!bFinished) {
      int dialogResult =
        BDialog.open(shell, STATION_CONVERTER_DIALOG_TITLE, optionsPane, BDialog.OK_CANCEL);
      if (dialogResult == BDialog.CANCEL) {
        bFinished = true;
      }
      else if (dialogResult == BDialog.OK) {
        try {
          BStationConverterOptionsPane.StationConverterOptions options =
            optionsPane.getStationConverterOptions();
          // The name is saved before converting, so it is remembered even when the conversion then
          // throws.
          scOptions.setLastStationConverted(options.stationName);
          scOptions.save();
          // The EIB path writes into a sibling station folder, e.g. station Plant becomes
          // Plant_Knx; the KNX update path does not use this name and rewrites the input station
          // instead.
          String outputStationName = options.stationName + "_Knx";
          convertStationFile(options.stationName, outputStationName);
          bFinished = true;
        }
        catch (Exception ex) {
          // Any exception from reading the options, saving them or converting lands here; the
          // error dialog shows it, and its OK or Cancel answer decides whether the loop continues.
          if (BDialog.open(shell, "Error converting Station",
            "Could not convert the selected Station.", BDialog.OK_CANCEL,
            BDialog.ERROR_ICON, ex) == BDialog.CANCEL)
          {
            bFinished = true;
          }
        }
      }
      else {
        // An OK_CANCEL dialog is expected to return only OK or CANCEL, so any other value ends the
        // tool with an exception.
        throw new Exception(
          "The \"" + STATION_CONVERTER_DIALOG_TITLE + "\" dialog returned a value (" +
            dialogResult + ") other than \"BDialog.OK\" (" + BDialog.OK +
            ") or \"BDialog.CANCEL\" (" + BDialog.CANCEL + ").");
      }
    }
  }

  private void convertStationFile(String inputStationName, String outputStationName)
    throws Exception {

    // The input is ~stations/<name>/config.bog, and the whole file is parsed into memory first,
    // which lets the KNX path move the file away later and still write from the tree.
    FilePath stationFilePath = new FilePath(STATIONS_HOME + "/" + inputStationName + "/config.bog");
    XElem station = XParser.make(BFileSystem.INSTANCE.pathToLocalFile(stationFilePath)).parse();
    // This template station supplies the KnxNetwork LocalInterfaces structure used when the EIB
    // link layer is converted.
    XElem defaultStation = XParser.make(((BIFile)DEFAULT_KNX_STATION_ORD.get()).getInputStream()).parse();
    FilePath outputFilePath = new FilePath(STATIONS_HOME + "/" + outputStationName + "/config.bog");
    // findElement yields null unless exactly one network of that type sits directly under the
    // driver container, so a station with two EIB networks falls through to the KNX check.
    XElem eibNetworkElem =
      findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='eib:EibnetIpNetwork']");
    if (eibNetworkElem != null) {
      // Everything except config.bog is copied into the new station folder first; the files
      // written below go into that same folder.
      copyStationAssets(inputStationName, outputStationName);
      // Each stage writes a plain XML snapshot next to the output config.bog, e.g.
      // Plant_Knx/config_eib.xml holds the tree before any change.
      FilePath eibOutputFilePath=
        new FilePath(TextUtil.replace(outputFilePath.getBody(), ".bog", "_eib.xml"));
      BIFile eibOutputIFile = BFileSystem.INSTANCE.makeFile(eibOutputFilePath);
      XWriter eibWriter = new XWriter(eibOutputIFile.getOutputStream());
      eibWriter.prolog();
      writeStation(station, eibWriter);
      eibWriter.close();

      // The tree is changed in place, so order matters: _knx.xml shows the EIB-to-KNX result, and
      // _knx_29.xml also carries the property-version changes.
      transformEibStationToKnx(station, defaultStation);
      FilePath knxOutputFilePath =
        new FilePath(TextUtil.replace(outputFilePath.getBody(), ".bog", "_knx.xml"));
      BIFile knxOutputIFile = BFileSystem.INSTANCE.makeFile(knxOutputFilePath);
      XWriter knxWriter = new XWriter(knxOutputIFile.getOutputStream());
      knxWriter.prolog();
      writeStation(station, knxWriter);
      knxWriter.close();

      // The property-version update runs on the already converted tree, so an EIB station reaches
      // the newest KNX layout in one run.
      transformKnxStationToPropsVer29(station, defaultStation);
      FilePath knx29OutputFilePath =
        new FilePath(TextUtil.replace(outputFilePath.getBody(), ".bog", "_knx_29.xml"));
      BIFile knx29OutputIFile = BFileSystem.INSTANCE.makeFile(knx29OutputFilePath);
      XWriter knx29Writer = new XWriter(knx29OutputIFile.getOutputStream());
      knx29Writer.prolog();
      writeStation(station, knx29Writer);
      knx29Writer.close();

      BIFile outputIFile = BFileSystem.INSTANCE.makeFile(outputFilePath);
      XWriter outputWriter = new XWriter(outputIFile.getOutputStream());
      // Only the final config.bog is written zipped; the snapshots stay readable XML.
      outputWriter.setZipped(true);
      outputWriter.prolog();
      writeStation(station, outputWriter);
      outputWriter.close();

      BDialog.info(shell, STATION_CONVERTER_DIALOG_TITLE,
        "EIB Station '" + inputStationName + "' has been converted to KNX Station '" + outputStationName + "'.");
    }
    else {
      XElem knxNetworkElem =
        findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='knx:KnxNetwork']");
      if (knxNetworkElem != null) {
        // The original config.bog is moved to a timestamped backup before anything is written,
        // because the updated tree later overwrites the same path.
        FilePath backupFilePath = getBackupFilePath(stationFilePath);
        FileUtil.move(BFileSystem.INSTANCE.pathToLocalFile(stationFilePath),
          BFileSystem.INSTANCE.pathToLocalFile(backupFilePath));

        // _before.xml and _after.xml sit next to config.bog and show the tree before and after the
        // property-version update.
        FilePath beforeFilePath =
          new FilePath(TextUtil.replace(stationFilePath.getBody(), ".bog", "_before.xml"));
        BIFile beforeOutputIFile = BFileSystem.INSTANCE.makeFile(beforeFilePath);
        XWriter beforeWriter = new XWriter(beforeOutputIFile.getOutputStream());
        beforeWriter.prolog();
        writeStation(station, beforeWriter);
        beforeWriter.close();

        // Only the property-version update runs here, since this station already uses the KNX
        // driver.
        transformKnxStationToPropsVer29(station, defaultStation);

        FilePath afterFilePath =
          new FilePath(TextUtil.replace(stationFilePath.getBody(), ".bog", "_after.xml"));
        BIFile afterOutputIFile = BFileSystem.INSTANCE.makeFile(afterFilePath);
        XWriter afterWriter = new XWriter(afterOutputIFile.getOutputStream());
        afterWriter.prolog();
        writeStation(station, afterWriter);
        afterWriter.close();

        // config.bog is rewritten at its original path, zipped, after the original has been moved
        // to the backup.
        BIFile outputIFile = BFileSystem.INSTANCE.makeFile(stationFilePath);
        XWriter outputWriter = new XWriter(outputIFile.getOutputStream());
        outputWriter.setZipped(true);
        outputWriter.prolog();
        writeStation(station, outputWriter);
        outputWriter.close();

        BDialog.info(shell, STATION_UPDATER_DIALOG_TITLE,
          "KNX Station '" + inputStationName + "' has been updated to the latest 'Properties Version'.");
      }
      else {
        BDialog.info(shell, STATION_UPDATER_DIALOG_TITLE, "KNX Station '" +
          inputStationName + "' does not contain any instances of 'KnxNetwork' or 'EibnetIpNetwork' to convert.");
      }
    }
  }

  /**
   * Maps both station names to local folders under the stations home and copies the input folder
   * tree, minus config.bog, into the output folder.
   */
  private static void copyStationAssets(String inputStationName, String outputStationName) {
    BFileSystem fileSystem = BFileSystem.INSTANCE;
    FilePath stationFilePath = new FilePath(STATIONS_HOME + "/" + inputStationName);
    FilePath destinationFilePath = new FilePath(STATIONS_HOME + "/" + outputStationName);
    copyFolder(fileSystem.pathToLocalFile(stationFilePath).toPath(),
      fileSystem.pathToLocalFile(destinationFilePath).toPath());
  }

  /**
   * Copies a directory tree, overwriting existing files and keeping attributes. Files.walk visits
   * a directory before its contents, so each target directory exists before files land in it. Any
   * file named exactly config.bog, at any depth, is skipped because it is written separately. A
   * failing item stops the copy with an exception, so the conversion is not reported as done.
   */
  public static void copyFolder(Path source, Path dest) {
    try (Stream<Path> sourceItems = Files.walk(source)) {
      sourceItems.forEach(sourceItem -> {
        try {
          // relativize maps the walk root to an empty path, so the source folder itself resolves
          // to dest and is created if it is missing.
          Path destPath = dest.resolve(source.relativize(sourceItem));
          if (Files.isDirectory(sourceItem)) {
            // An existing destination folder is reused, so converting the same station twice
            // overwrites files rather than failing.
            if (!destPath.toFile().exists()) {
              Files.createDirectory(destPath);
            }
          }
          else if (!sourceItem.endsWith("config.bog")) {
            Files.copy(sourceItem, destPath,
              StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
          }
        }
        catch (Exception e1) {
          // The lambda cannot throw checked exceptions, so each failure is wrapped unchecked
          // together with the path of the item.
          throw new RuntimeException("Error copying station file " + sourceItem + " : " + e1.getMessage(), e1);
        }
      });
    }
    catch (IOException e) {
      throw new UncheckedIOException("Error copying station files " + e.getMessage(), e);
    }
  }

  /**
   * Builds the backup name by cutting the path at the last .bog and appending _backup, a space,
   * the current time, a dash and three-digit milliseconds, e.g. 7 ms is written as 007, followed
   * by .bog again.
   */
  private static FilePath getBackupFilePath(FilePath existingFilePath) {
    String sFileName = existingFilePath.getBody();
    StringBuffer sb = new StringBuffer(sFileName.length() + 31);
    sb.append(sFileName, 0, sFileName.lastIndexOf(".bog"));
    sb.append("_backup ");
    BAbsTime now = BAbsTime.make();
    BImportEtsProjectFilePane.appendTime(sb, now);
    sb.append('-');
    sb.append(TextUtil.padZeros(String.valueOf(now.getMillisecond()), 3));
    sb.append(".bog");
    // Every colon in the built name becomes a dash, keeping it usable as a file name on systems
    // that reject colons.
    return new FilePath(sb.toString().replace(':', '-'));
  }

//endregion Command

//region XParser methods

  private static final String[] KNX_STANDARD_PROXY_EXT_DISPLAY_NAMES = {
    "emergencyActive=%lexicon(knxnetIp:boolean.emergencyActive)%;",
    "emergencyInactive=%lexicon(knxnetIp:boolean.emergencyInactive)%;",
    "emergencyAuto=%lexicon(knxnetIp:boolean.emergencyAuto)%;",
    "active=%lexicon(knxnetIp:boolean.active)%;",
    "inactive=%lexicon(knxnetIp:boolean.inactive)%;",
    "auto=%lexicon(knxnetIp:boolean.auto)%;",
    "set=%lexicon(knxnetIp:boolean.set)%;",
    "emergencyOverride=%lexicon(knxnetIp:enum.emergencyOverride)%;",
    "emergencyAuto=%lexicon(knxnetIp:enum.emergencyAuto)%;",
    "override=%lexicon(knxnetIp:enum.override)%;",
    "auto=%lexicon(knxnetIp:enum.auto)%;",
    "set=%lexicon(knxnetIp:enum.set)%;",
    "emergencyOverride=%lexicon(knxnetIp:numeric.emergencyOverride)%;",
    "emergencyAuto=%lexicon(knxnetIp:numeric.emergencyAuto)%;",
    "override=%lexicon(knxnetIp:numeric.override)%;",
    "auto=%lexicon(knxnetIp:numeric.auto)%;",
    "set=%lexicon(knxnetIp:numeric.set)%;",
    "emergencyOverride=%lexicon(knxnetIp:string.emergencyOverride)%;",
    "emergencyAuto=%lexicon(knxnetIp:string.emergencyAuto)%;",
    "override=%lexicon(knxnetIp:string.override)%;",
    "auto=%lexicon(knxnetIp:string.auto)%;",
    "set=%lexicon(knxnetIp:string.set)%;"
  };

  /**
   * Removes slots that the newer KNX property layout no longer stores: ActionGroupDef children
   * anywhere, then, for each standard control point anywhere, its hideDynamicActions slots at any
   * depth, four metadata slots of each KNX action child, and the standard display-name entries of
   * its NameMap.
   */
  private void transformKnxStationToPropsVer29(XElem station, XElem defaultStation)
    throws Exception {

    // The p[p[...]] form returns each parent that holds such a child, once per matching child; a
    // repeated parent is harmless because its children are already gone on the second pass.
    XElem[] agDefParents = findAllElements(station, "p[p[@t='knx:ActionGroupDef']]");
    for (XElem agDefParent : agDefParents) {
      XElem[] agDefs = findChildElements(agDefParent, "p[@t='knx:ActionGroupDef']");
      for (XElem agDef : agDefs) {
        agDefParent.removeContent(agDef);
      }
    }

    for (String pointType : POINT_TYPES) {
      XElem[] elems = findAllElements(station, "p[@t='" + pointType + "']");
      for (XElem point : elems) {
        // hideDynamicActions is searched at any depth below the point, not just among its direct
        // children.
        XElem[] hdaParents = findAllElements(point, "p[p[@n='hideDynamicActions']]");
        for (XElem hdaParent : hdaParents) {
          XElem[] hdaElems = findChildElements(hdaParent, "p[@n='hideDynamicActions']");
          for (XElem hdaElem : hdaElems) {
            hdaParent.removeContent(hdaElem);
          }
        }

        for (String knxActionType : KNX_ACTION_TYPES) {
          XElem[] actions = findChildElements(point, "p[@t='" + knxActionType + "']");
          for (XElem actionElem : actions) {
            // Each of the four slots is removed only when exactly one child with that name exists,
            // because findChildElement returns null otherwise.
            XElem actionNameElem = findChildElement(actionElem, "p[@n='actionName']");
            if (actionNameElem != null) {
              actionElem.removeContent(actionNameElem);
            }
            XElem parentPointTypeElem = findChildElement(actionElem, "p[@n='parentPointType']");
            if (parentPointTypeElem != null) {
              actionElem.removeContent(parentPointTypeElem);
            }
            XElem parameterTypeSpecElem = findChildElement(actionElem, "p[@n='parameterTypeSpec']");
            if (parameterTypeSpecElem != null) {
              actionElem.removeContent(parameterTypeSpecElem);
            }
            XElem returnTypeSpecElem = findChildElement(actionElem, "p[@n='returnTypeSpec']");
            if (returnTypeSpecElem != null) {
              actionElem.removeContent(returnTypeSpecElem);
            }
          }
        }

        XElem[] nameMapElems = findChildElements(point, "p[@t='b:NameMap']");
        for (XElem elem : nameMapElems) {
          // Only NameMaps directly under the point are processed.
          int vAttrIdx = elem.attrIndex("v");
          if (vAttrIdx >= 0) {
            String attrValue = elem.attrValue(vAttrIdx);
            // Entries are removed by their exact text, including the trailing semicolon, so the
            // remaining entries keep their separators.
            for (String knxStdProxyExtDisplayName : KNX_STANDARD_PROXY_EXT_DISPLAY_NAMES) {
              attrValue = TextUtil.replace(attrValue, knxStdProxyExtDisplayName, "");
            }
            elem.setAttr(vAttrIdx, attrValue);
          }
        }
      }
    }
  }

  /**
   * Rewrites the EIB driver parts of the tree into KNX driver form in place: service lists, the
   * network and its link layer, devices and their points, then every point in the station, and
   * finally the eib module declaration that demux types still need.
   */
  private void transformEibStationToKnx(XElem station, XElem defaultStation)
    throws Exception {
    // New elements need handles that do not clash with existing ones, so numbering continues from
    // the largest handle in the tree, e.g. a largest handle of 1f gives 20 and 21 to the two new
    // elements.
    int lastHandle = findLargestHandle(station);

    XElem sysDefStationServices =
      findElement(station, "/p[@t='b:Station']" +
        "/p[@t='d:DriverContainer']" +
        "/p[@t='nd:NiagaraNetwork']" +
        "/p[@t='nd:LocalSysDefStation']" +
        "/p[@n='services']");
    int sysDefStationServicesAttrIdx = sysDefStationServices.attrIndex("v");
    if (sysDefStationServicesAttrIdx >= 0) {
      String sysDefStationServicesV = sysDefStationServices.attrValue(sysDefStationServicesAttrIdx);
      // In the services list the colon of a type name is slot-path escaped as $3a, so the EIB
      // network entry is swapped for the KNX one by plain text replacement.
      sysDefStationServices.setAttr(sysDefStationServicesAttrIdx,
        TextUtil.replace(sysDefStationServicesV, "eibnetIp$3aEibnetIpNetwork;", "knxnetIp$3aKnxNetwork;"));
    }

    // findElements returns every provider station at this path, not just one, so each services
    // list is patched.
    XElem[] providerStationElems = findElements(station, "/p[@t='b:Station']" +
      "/p[@t='d:DriverContainer']" +
      "/p[@t='nd:NiagaraNetwork']" +
      "/p[@t='nd:BogProvider']" +
      "/p[@t='nd:ProviderStation']");
    for (XElem providerStationElem : providerStationElems) {
      // The leading slash step is skipped, so this matches a services slot that is a direct child
      // of the provider station.
      XElem elem = findElement(providerStationElem, "/p[@n='services']");
      if (elem != null) {
        int attrIdx = elem.attrIndex("v");
        if (attrIdx >= 0) {
          String attrValue = elem.attrValue(attrIdx);
          elem.setAttr(attrIdx,
            TextUtil.replace(attrValue, "eibnetIp$3aEibnetIpNetwork;", "knxnetIp$3aKnxNetwork;"));
        }
      }
    }

    XElem eibNetworkElem =
      findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='eib:EibnetIpNetwork']");
    if (eibNetworkElem != null) {
      // The m attribute declares the module prefix used by t; it now declares knx and overwrites
      // any eib declaration held here, which the demux step at the end restores.
      eibNetworkElem.setAttr("m", "knx=knxnetIp");
      eibNetworkElem.setAttr("t", "knx:KnxNetwork");
      XElem uploadElem = findChildElement(eibNetworkElem, "a[@n='upload']");
      if (uploadElem != null) {
        eibNetworkElem.removeContent(uploadElem);
      }
      XElem downloadElem = findChildElement(eibNetworkElem, "a[@n='download']");
      eibNetworkElem.removeContent(downloadElem);

      XElem[] workerElems = findChildElements(eibNetworkElem, "p[@t='eib:EibnetWorker']");
      for (XElem workerElem : workerElems) {
        eibNetworkElem.removeContent(workerElem);
      }

      // The delay value is read before its slot is removed and is passed into the device
      // transform.
      XElem imDelayElem = findChildElement(eibNetworkElem, "p[@n='interMessageDelay']");
      String interMessageDelay = "";
      if (imDelayElem != null) {
        int attrIdx = imDelayElem.attrIndex("v");
        if (attrIdx >= 0) {
          interMessageDelay = imDelayElem.attrValue(attrIdx);
        }
      }
      eibNetworkElem.removeContent(imDelayElem);

      XElem pollSchedulerElem = findChildElement(eibNetworkElem, "p[@t='basic:BasicPollScheduler']");
      pollSchedulerElem.setAttr("t", "knx:KnxPollScheduler");
      // The scheduler's "basic" module declaration is dropped with its type, unless another element
      // of the station still has a basic: type.
      if (!hasTypePrefix(station, "basic:")) {
        pollSchedulerElem.removeAttr("m");
      }

      XElem linkLayerElem = findChildElement(eibNetworkElem, "p[@t='eib:EibnetIpLinkLayer']");
      if (linkLayerElem != null) {
        XElem adapterElem = findChildElement(linkLayerElem, "p[@n='localAdapter']");
        XElem adapterIdElem = findChildElement(linkLayerElem, "p[@n='localAdapterId']");
        XElem ipAddressElem = findChildElement(linkLayerElem, "p[@n='localIpAddress']");
        // A slot absent from the file gives an empty tag, and that empty value is still written
        // into the new interface below.
        String sAdapterId = getTagFromDynamicEnum(adapterIdElem);
        String sDescription = getTagFromDynamicEnum(adapterElem);
        String sIpAddress = getTagFromDynamicEnum(ipAddressElem);

        XElem knxLocalInterfacesElem =
          findElement(defaultStation, "/p[@t='b:Station']" +
            "/p[@t='d:DriverContainer']" +
            "/p[@t='knx:KnxNetwork']" +
            "/p[@t='knx:LocalInterfaces']");
        if (knxLocalInterfacesElem != null) {
          // The template's LocalInterfaces and LocalInterface are copied with attributes only and
          // given fresh handles, so template children and template handles stay out of the
          // station; only the chosen child slots are added back.
          XElem localInterfacesElem = shallowCopy(knxLocalInterfacesElem);
          lastHandle++;
          localInterfacesElem.setAttr("h", Integer.toHexString(lastHandle));

          XElem knxLocalInterfaceElem = findChildElement(knxLocalInterfacesElem, "p[@t='knx:LocalInterface']");
          XElem localInterfaceElem = shallowCopy(knxLocalInterfaceElem);
          lastHandle++;
          localInterfaceElem.setAttr("h", Integer.toHexString(lastHandle));
          localInterfacesElem.addContent(localInterfaceElem);

          localInterfaceElem.addContent(findChildElement(knxLocalInterfaceElem, "p[@n='localInterfaceId']").copy());

          // The adapterId struct is deep-copied from the template, and its nested adapterId,
          // description and ipAddress values are overwritten with the tags read from the EIB link
          // layer.
          XElem newAdapterIdElem = findChildElement(knxLocalInterfaceElem, "p[@n='adapterId']").deepcopy();
          XElem subAdapterIdElem = findChildElement(newAdapterIdElem, "p[@n='adapterId']");
          subAdapterIdElem.setAttr("v", sAdapterId);
          XElem subDescriptionElem = findChildElement(newAdapterIdElem, "p[@n='description']");
          subDescriptionElem.setAttr("v", sDescription);
          XElem subIpAddressElem = findChildElement(newAdapterIdElem, "p[@n='ipAddress']");
          subIpAddressElem.setAttr("v", sIpAddress);
          localInterfaceElem.addContent(newAdapterIdElem);

          // The new LocalInterfaces takes the link layer's position among the network's children
          // rather than being appended.
          eibNetworkElem.replaceContent(eibNetworkElem.contentIndex(linkLayerElem), localInterfacesElem);
        }
        else {
          // Without the template structure the link layer is dropped and no local interface is
          // created.
          eibNetworkElem.removeContent(linkLayerElem);
        }
      }

      // The tunnel layer is removed and nothing replaces it.
      XElem tunnelElem = findChildElement(eibNetworkElem, "p[@t='eib:EibnetIpTunnelLayer']");
      eibNetworkElem.removeContent(tunnelElem);

      // Device ids restart at 1 for each conversion and follow traversal order: devices directly
      // under a container are numbered before those in its folders.
      lastDeviceId = 0;
      transformDevices(eibNetworkElem, interMessageDelay);
    }

    // Points anywhere in the station are transformed, including those already handled inside
    // device extensions; the second pass changes nothing there, because each rename matches only
    // eib: types and eibnetIp: text.
    for (String pointType : POINT_TYPES) {
      XElem[] elems = findAllElements(station, "p[@t='" + pointType + "']");
      for (XElem point : elems) {
        transformPoint(point);
      }
    }

    // The network element no longer declares eib, yet demux types keep their eib: prefix, so the
    // declaration goes on the demux parsed first, which is also written first among them since no
    // demux is moved.
    int firstLine = -1;
    XElem firstDemux = null;
    for (String demuxType : DEMUX_TYPES) {
      XElem[] demuxes = findAllElements(station, "p[@t='" + demuxType + "']");
      for (XElem demux : demuxes) {
        // A firstLine of -1 marks that no demux has been seen yet.
        if ((firstLine == -1) || (demux.line() < firstLine)) {
          firstLine = demux.line();
          firstDemux = demux;
        }
      }
    }
    if (firstDemux != null) {
      firstDemux.setAttr("m", "eib=eibnetIp");
    }
  }

  /**
   * EIB types that this class does not rename, so they still need the eib prefix declared.
   */
  private static final String[] DEMUX_TYPES = {
    "eib:Knx3ByteDemux",
    "eib:KnxBoilerModeDemux",
    "eib:KnxStatusWithModeDemux"
  };

  /**
   * Copies namespace, name and attributes but no content, so the copy starts with no children.
   */
  private static XElem shallowCopy(XElem elem) {
    XElem copy = new XElem();
    copy.setNs(elem.ns());
    copy.setName(elem.name());
    for (int i = 0; i < elem.attrSize(); i++) {
      copy.addAttr(elem.attrName(i), elem.attrValue(i));
    }
    return copy;
  }

  /**
   * Reads a DynamicEnum "v" value of the form "ordinal@{tag=ordinal,...}" and returns the
   * unescaped tag whose ordinal equals the leading one, so "1@{a=0,b=1}" returns "b". It returns
   * "" when the slot (at its default, so absent from the file) or its "v" is missing, the range is
   * not in braces, or no ordinal matches. A value without '@', or with a non-numeric ordinal,
   * throws.
   */
  private static String getTagFromDynamicEnum(XElem enumElem) {
    int attrIdx = enumElem == null ? -1 : enumElem.attrIndex("v");
    if (attrIdx >= 0) {
      String attrVal = enumElem.attrValue(attrIdx);
      String[] vParts = TextUtil.split(attrVal, '@');
      int currentOrdinal = Integer.parseInt(vParts[0]);
      if (vParts[1].startsWith("{") && vParts[1].endsWith("}")) {
        // The braces are stripped before splitting, e.g. {a=0,b=1} yields the parts a=0 and b=1.
        String[] enums = TextUtil.split(vParts[1].substring(1, vParts[1].length() - 1), ',');
        for (String anEnum : enums) {
          String[] enumParts = TextUtil.split(anEnum, '=');
          int ordinal = Integer.parseInt(enumParts[1]);
          if (ordinal == currentOrdinal) {
            // Tags are slot-path escaped in the stored value, so they are unescaped before being
            // returned.
            return SlotPath.unescape(enumParts[0]);
          }
        }
      }
    }
    return "";
  }

  /**
   * Renames each EIB device directly under topElem and transforms it, then renames each device
   * folder and recurses into it, so nested folders of any depth are covered.
   */
  private void transformDevices(XElem topElem, String interMessageDelay)
    throws Exception {

    XElem[] elems = findChildElements(topElem, "p[@t='eib:EibnetIpDevice']");
    for (XElem device : elems) {
      device.setAttr("t", "knx:KnxDevice");
      transformDevice(device, interMessageDelay);
    }
    XElem[] folders = findChildElements(topElem, "p[@t='eib:EibnetIpDeviceFolder']");
    for (XElem folder : folders) {
      folder.setAttr("t", "knx:KnxDeviceFolder");
      transformDevices(folder, interMessageDelay);
    }
  }

  /**
   * Removes EIB-only actions and worker children, renames description to friendlyName, converts
   * the point extension, and inserts deviceId and knxInstallation slots right after the alarm
   * source info.
   */
  private void transformDevice(XElem device, String interMessageDelay)
    throws Exception {

    XElem uploadElem = findChildElement(device, "a[@n='upload']");
    if (uploadElem != null) {
      device.removeContent(uploadElem);
    }
    XElem downloadElem = findChildElement(device, "a[@n='download']");
    device.removeContent(downloadElem);

    XElem connectElem = findChildElement(device, "a[@n='connect']");
    device.removeContent(connectElem);
    XElem disconnectElem = findChildElement(device, "a[@n='disconnect']");
    device.removeContent(disconnectElem);
    XElem descriptionElem = findChildElement(device, "p[@n='description']");
    if (descriptionElem != null) {
      descriptionElem.setAttr("n", "friendlyName");
    }
    XElem[] workerElems = findChildElements(device, "p[@t='eib:EibnetWorker']");
    for (XElem workerElem : workerElems) {
      device.removeContent(workerElem);
    }
    XElem[] connectWorkerElems = findChildElements(device, "p[@t='eib:EibnetConnectWorker']");
    for (XElem connectWorkerElem : connectWorkerElems) {
      device.removeContent(connectWorkerElem);
    }

    XElem pointDeviceExtElem = findChildElement(device, "p[@t='eib:EibnetIpPointDeviceExt']");
    if (pointDeviceExtElem != null) {
      pointDeviceExtElem.setAttr("t", "knx:KnxPointDeviceExt");
      transformPoints(pointDeviceExtElem);
    }

    // Ids come from the shared counter, e.g. the third device converted gets deviceId 3.
    XElem deviceIdElem = new XElem("p");
    deviceIdElem.setAttr("n", "deviceId");
    deviceIdElem.setAttr("v", Integer.toString(++lastDeviceId));
    // Inserting at the alarm source info index plus one puts deviceId directly after it, and
    // knxInstallation then goes directly after deviceId, keeping the two in that order.
    device.addContent(device.contentIndex(findChildElement(device, "p[@t='a:AlarmSourceInfo']")) + 1, deviceIdElem);

    XElem knxInstallationElem = new XElem("p");
    knxInstallationElem.setAttr("n", "knxInstallation");
    knxInstallationElem.setAttr("t", "knx:KnxInstallationRef");

    XElem enumElem = new XElem("p");
    enumElem.setAttr("n", "knxInstallationIdEnum");
    enumElem.setAttr("t", "b:DynamicEnum");
    enumElem.setAttr("v", "1");

    knxInstallationElem.addContent(enumElem);

    device.addContent(device.contentIndex(deviceIdElem) + 1, knxInstallationElem);
  }

  /**
   * Converts the standard control points directly in this folder, then renames each EIB point
   * folder and recurses into it, covering folders of any depth.
   */
  private void transformPoints(XElem pointFolderElem)
    throws Exception {

    for (String pointType : POINT_TYPES) {
      XElem[] elems = findChildElements(pointFolderElem, "p[@t='" + pointType + "']");
      for (XElem point : elems) {
        transformPoint(point);
      }
    }
    XElem[] folders = findChildElements(pointFolderElem, "p[@t='eib:KnxPointFolder']");
    for (XElem folder : folders) {
      folder.setAttr("t", "knx:KnxPointFolder");
      transformPoints(folder);
    }
  }

  /**
   * Renames a point's EIB proxy extensions, group addresses and action children to their KNX
   * types, converts data types and group address values, and moves NameMap lexicon references from
   * eibnetIp to knxnetIp.
   */
  private static void transformPoint(XElem point)
    throws Exception {

    for (String proxyExtType : PROXY_EXT_TYPES) {
      XElem[] elems = findChildElements(point, "p[@t='" + proxyExtType + "']");
      for (XElem proxyExtElem : elems) {
        // For example, eib:KnxNumericProxyExt becomes knx:KnxNumericProxyExt.
        proxyExtElem.setAttr("t", TextUtil.replace(proxyExtType, "eib:", "knx:"));

        XElem gaFolderElem = findChildElement(proxyExtElem, "p[@t='eib:GroupAddressFolder']");
        if (gaFolderElem != null) {
          gaFolderElem.setAttr("t", "knx:GroupAddresses");
          XElem[] gaElems = findChildElements(gaFolderElem, "p[@t='eib:GroupAddress']");
          for (XElem gaElem : gaElems) {
            gaElem.setAttr("t", "knx:GroupAddress");
            XElem addressElem = findChildElement(gaElem, "p[@n='address']");
            int vAttrIdx = addressElem.attrIndex("v");
            if (vAttrIdx >= 0) {
              String addr = addressElem.attrValue(vAttrIdx);
              // The stored address text is parsed by BGroupAddress and rewritten in its integer
              // form, and the style the parser reports is appended as a separate style slot of the
              // group address.
              BGroupAddress groupAddr = BGroupAddress.make(addr);
              addressElem.setAttr("v", Integer.toString(groupAddr.getAddress()));
              XElem styleElem = new XElem("p");
              styleElem.setAttr("n", "style");
              styleElem.setAttr("t", "knx:KnxAddressStyleEnum");
              styleElem.setAttr("v", groupAddr.getStyle().getTag());
              gaElem.addContent(styleElem);
            }
          }
        }

        XElem dataTypeElem = findChildElement(proxyExtElem, "p[@n='dataType']");
        if (dataTypeElem != null) {
          int attrIdx = dataTypeElem.attrIndex("v");
          if (attrIdx >= 0) {
            String dataType = dataTypeElem.attrValue(attrIdx);
            // The value is converted in place, the slot is renamed to dataValueTypeId and its t
            // attribute is dropped, so it is written as a slot holding just the id string.
            dataTypeElem.setAttr(attrIdx, getDataValueTypeId(dataType));
            dataTypeElem.setAttr("n", "dataValueTypeId");
            dataTypeElem.removeAttr("t");
          }
        }
        else {
          // A proxy extension without a dataType slot gets an explicit dataValueTypeId of
          // DPST-1-1.
          XElem newDataTypeElem = new XElem("p");
          newDataTypeElem.setAttr("n", "dataValueTypeId");
          newDataTypeElem.setAttr("v", "DPST-1-1");
          proxyExtElem.addContent(newDataTypeElem);
        }
      }
    }

    // Only NameMaps directly under the point are changed; their lexicon module references switch
    // from eibnetIp: to knxnetIp:.
    XElem[] nameMapElems = findChildElements(point, "p[@t='b:NameMap']");
    for (XElem elem : nameMapElems) {
      int vAttrIdx = elem.attrIndex("v");
      if (vAttrIdx >= 0) {
        String attrValue = elem.attrValue(vAttrIdx);
        elem.setAttr(vAttrIdx, TextUtil.replace(attrValue, "eibnetIp:", "knxnetIp:"));
      }
    }

    // EIB_ACTION_TYPES and KNX_ACTION_TYPES are paired by index, so both arrays must keep the same
    // order and length.
    for (int i = 0; i < EIB_ACTION_TYPES.length; i++) {
      XElem[] elems = findChildElements(point, "p[@t='" + EIB_ACTION_TYPES[i] + "']");
      for (XElem elem : elems) {
        elem.setAttr("t", KNX_ACTION_TYPES[i]);
      }
    }
  }

  /**
   * Maps EIB data type names to DPST ids: unknown_<n>bit gives DPST-0-<n>, and unknown_<n>byte
   * gives DPST-0-<n*8>, e.g. unknown_2byte gives DPST-0-16. For dpt<number>_..., the main type is
   * number/1000 and the subtype is number%1000, e.g. dpt9001_x gives DPST-9-1. Anything else is
   * returned unchanged.
   */
  private static String getDataValueTypeId(String dataType) {
    if (dataType.startsWith("unknown_")) {
      if (dataType.endsWith("bit")) {
        return "DPST-0-" +
          dataType.substring("unknown_".length(), dataType.length() - "bit".length());
      }
      else {
        // Any unknown_ value not ending in bit is taken to end in the four characters of byte,
        // which are cut off before parsing.
        int bits =
          Integer.parseInt(
            dataType.substring("unknown_".length(), dataType.length() - "byte".length())) * 8;
        return "DPST-0-" + bits;
      }
    }
    else if (dataType.startsWith("dpt")) {
      // The digits run from after dpt up to the first underscore; a value without an underscore
      // makes substring throw.
      int dt = Integer.parseInt(dataType.substring("dpt".length(), dataType.indexOf('_')));
      return "DPST-" + (dt / 1000) + "-" + (dt % 1000);
    }
    return dataType;
  }

  /**
   * The old action types, index-aligned with KNX_ACTION_TYPES; the last four map to differently
   * named KNX types, e.g. KnxTriggerOffAction to KnxSwitchOffAction.
   */
  private static final String[] EIB_ACTION_TYPES = {
    "eib:KnxCounterDecrementAction",
    "eib:KnxCounterIncrementAction",
    "eib:KnxCounterPresetAction",
    "eib:KnxCounterResetAction",
    "eib:KnxStepBreakAction",
    "eib:KnxStepDownAction",
    "eib:KnxStepUpAction",
    "eib:KnxSwitchControlAutoAction",
    "eib:KnxSwitchControlOffAction",
    "eib:KnxSwitchControlOnAction",
    "eib:KnxTriggerOffAction",
    "eib:KnxTriggerOnAction",
    "eib:KnxSetAction",
    "eib:KnxToggleAction",
  };

  /**
   * The target action types, which the property-version update also scans for metadata slots.
   */
  private static final String[] KNX_ACTION_TYPES = {
    "knx:KnxCounterDecrementAction",
    "knx:KnxCounterIncrementAction",
    "knx:KnxCounterPresetAction",
    "knx:KnxCounterResetAction",
    "knx:KnxStepBreakAction",
    "knx:KnxStepDownAction",
    "knx:KnxStepUpAction",
    "knx:KnxSwitchControlAutoAction",
    "knx:KnxSwitchControlOffAction",
    "knx:KnxSwitchControlOnAction",
    "knx:KnxSwitchOffAction",
    "knx:KnxSwitchOnAction",
    "knx:KnxSwitchSetAction",
    "knx:KnxSwitchToggleAction",
  };

  /**
   * The EIB proxy extension types; each maps to its KNX type by swapping the eib: prefix for knx:.
   */
  private static final String[] PROXY_EXT_TYPES = {
    "eib:KnxBooleanProxyExt",
    "eib:KnxEnumProxyExt",
    "eib:KnxNumericProxyExt",
    "eib:KnxStringProxyExt"
  };

  /**
   * The control point types whose points are transformed; points of other types are not visited by
   * the point passes.
   */
  private static final String[] POINT_TYPES = {
    "c:BooleanPoint",
    "c:BooleanWritable",
    "c:EnumPoint",
    "c:EnumWritable",
    "c:NumericPoint",
    "c:NumericWritable",
    "c:StringPoint",
    "c:StringWritable"
  };

  /**
   * Owner of every dialog, set by invoke before any conversion runs.
   */
  private BWbShell shell;

  /**
   * Device id counter, reset to 0 before devices are numbered; each device takes the next value.
   */
  private int lastDeviceId;

  /**
   * Returns the only match, or null when the path matches no element or more than one, so callers
   * cannot tell those two cases apart.
   */
  private static XElem findElement(XElem topElem, String xPath) {
    XElem[] elems = findElements(topElem, xPath);
    if (elems.length == 1) {
      return elems[0];
    }
    return null;
  }

  /**
   * Same single-match rule as findElement, but for one step among direct children.
   */
  private static XElem findChildElement(XElem topElem, String xPathPart) {
    XElem[] elems = findChildElements(topElem, xPathPart);
    if (elems.length == 1) {
      return elems[0];
    }
    return null;
  }

  /**
   * Splits the path at each slash and narrows the set step by step: each non-empty part keeps the
   * matching children of the previous set, so a leading slash only adds an empty part that is
   * skipped, and the first step matches children of topElem, not topElem itself. A path with no
   * non-empty part returns an empty array, and values inside a step cannot contain a slash.
   */
  private static XElem[] findElements(XElem topElem, String xPath) {
    String[] xPathParts = TextUtil.split(xPath, '/');
    XElem[] searchElems = {topElem};
    Array<XElem> resultElems = new Array<XElem>(XElem.class);
    for (String xPathPart : xPathParts) {
      if (!xPathPart.isEmpty()) {
        resultElems.clear();
        for (XElem searchElem : searchElems) {
          resultElems.addAll(findChildElements(searchElem, xPathPart));
        }
        searchElems = resultElems.trim();
      }
    }
    return resultElems.trim();
  }

  /**
   * Depth-first search that applies one path step to topElem's children and then recurses into
   * every child element, returning topElem's direct matches first, then each child's subtree in
   * order.
   */
  private XElem[] findAllElements(XElem topElem, String xPath) {
    Array<XElem> found = new Array<XElem>(XElem.class);
    found.addAll(findChildElements(topElem, xPath));
    XElem[] elems = topElem.elems();
    for (XElem elem : elems) {
      found.addAll(findAllElements(elem, xPath));
    }
    return found.trim();
  }

  private static XElem[] findChildElements(XElem topElem, String xPathPart) {
    Array<XElem> found = new Array<XElem>(XElem.class);
    // For example, p[@t='b:Station'] gives the name p, the condition @t='b:Station', the attribute
    // t and the value b:Station.
    String elemName = xPathPart.substring(0, xPathPart.indexOf('['));
    String xPathCondition = xPathPart.substring(elemName.length() + 1,
      xPathPart.lastIndexOf(']'));
    if (xPathCondition.startsWith("@")) {
      String attrName = xPathPart.substring(xPathPart.indexOf('@') + 1, xPathPart.indexOf('='));
      String attrValue =
        xPathPart.substring(xPathPart.indexOf('=') + 2, xPathPart.indexOf(']') - 1);
      XElem[] elems = topElem.elems(elemName);
      for (XElem elem : elems) {
        int attrIdx = elem.attrIndex(attrName);
        if (attrIdx >= 0) {
          if (elem.attrValue(attrIdx).equals(attrValue)) {
            found.add(elem);
          }
        }
      }
    }
    else {
      String attrName =
        xPathCondition.substring(xPathCondition.indexOf('@') + 1, xPathCondition.indexOf('='));
      String attrValue =
        xPathCondition.substring(xPathCondition.indexOf('=') + 2, xPathCondition.indexOf(']') - 1);
      XElem[] elems = topElem.elems(elemName);
      for (XElem elem : elems) {
        int attrIdx = elem.attrIndex(attrName);
        if (attrIdx >= 0) {
          if (elem.attrValue(attrIdx).equals(attrValue)) {
            found.add(topElem);
          }
        }
      }
    }
    return found.trim();
  }

  /**
   * Whether any element below topElem has a "t" attribute starting with the prefix, e.g. "basic:".
   */
  private static boolean hasTypePrefix(XElem topElem, String prefix) {
    // Checks the children, not topElem itself, recursing depth-first and stopping at the first
    // hit.
    for (XElem elem : topElem.elems()) {
      int attrIdx = elem.attrIndex("t");
      if ((attrIdx >= 0 && elem.attrValue(attrIdx).startsWith(prefix)) || hasTypePrefix(elem, prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes only the element tree; callers write the prolog before it and close the writer after
   * it.
   */
  private static void writeStation(XElem stationElem, XWriter writer) {
    stationElem.write(writer);
  }

  /**
   * Scans only p elements, at every depth, and reads each h attribute as hexadecimal, e.g. 1f
   * counts as 31; returns 0 when no handle exists, and a non-hex handle makes parseInt throw.
   */
  private int findLargestHandle(XElem stationElem) {
    int h = 0;
    XElem[] children = stationElem.elems("p");
    for (XElem child : children) {
      int idx = child.attrIndex("h");
      if (idx >= 0) {
        int childH = Integer.parseInt(child.attrValue(idx), 16);
        if (childH > h) {
          h = childH;
        }
      }
      int childrenH = findLargestHandle(child);
      if (childrenH > h) {
        h = childrenH;
      }
    }
    return h;
  }

  /**
   * A template station in this module whose KnxNetwork LocalInterfaces structure is copied into
   * converted EIB stations.
   */
  private static final BOrd DEFAULT_KNX_STATION_ORD =
    BOrd.make("local:|module://knxStationConverter/knx/knx_station.xml");

//endregion XParser methods

//region Constants

  public static final String STATIONS_HOME = "~stations";

  /**
   * Also the title of the options dialog and part of the error text thrown for an unexpected
   * dialog result.
   */
  private static final String STATION_CONVERTER_DIALOG_TITLE = "EIB to KNX Station Converter";
  /**
   * Title of the messages from the KNX update path and of the message shown when no network to
   * convert is found.
   */
  private static final String STATION_UPDATER_DIALOG_TITLE = "KNX Station Updater";

//endregion Constants

}
