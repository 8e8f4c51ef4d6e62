/*
 * Converts a station's config.bog from the EIB driver's element types to the KNX driver's, or
 * brings an existing KNX station up to a newer property layout, by editing the parsed XML tree in
 * place. invoke stores the shell and runs convertStation, which loops on an options dialog and
 * passes the chosen station name to convertStationFile. That method parses the station and a
 * bundled template station, picks a branch by which network element it finds, and runs
 * transformEibStationToKnx and/or transformKnxStationToPropsVer29 on the same tree. It writes XML
 * snapshots between the stages and then the final zipped .bog. All lookups go through a small path
 * matcher (findElements, findChildElements, findAllElements) that understands only
 * name[@attr='value'] and name[name[@attr='value']] steps.
 */
package com.nordeRio.knxStationConverter;

import com.nordeRio.knxnetIp.addresses.BGroupAddress;
import com.nordeRio.knxnetIp.wb.BImportEtsProjectFilePane;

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
 * The tool keeps the current shell and a device counter as instance state for the length of a
 * conversion run. The transforms change the XElem trees passed to them rather than returning new
 * ones.
 */
@NiagaraType
public final class BKnxStationConverterTool
    extends BWbTool
{
////////////////////////////////////////////////////////////////
// Objects
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKnxStationConverterTool.class);

  /**
   * Keeps the shell as the owner of every dialog the conversion opens, then runs the whole
   * conversion synchronously and returns null instead of a command artifact.
   */
  public CommandArtifact invoke(BWbShell shell)
      throws Exception
  {
    this.shell = shell;

    convertStation();
    return null;
  }

  /**
   * Shows the options dialog, pre-filled with the last converted station, until the user cancels
   * or a conversion succeeds. On OK the chosen name is saved as the last station before
   * converting, so it is remembered even when the conversion then fails. convertStationFile
   * receives the input name plus "_Knx" as the output name, e.g. "Plant" gives "Plant_Knx"; only
   * the EIB branch uses it.
   */
  private void convertStation()
      throws Exception
  {
    BStationConverterOptions scOptions = BStationConverterOptions.make();
    BStationConverterOptionsPane optionsPane = new BStationConverterOptionsPane(scOptions.getLastStationConverted());
    for (boolean bFinished = false; !bFinished;)
    {
      int dialogResult = BDialog.open(shell,
                                      STATION_CONVERTER_DIALOG_TITLE,
                                      optionsPane,
                                      BDialog.OK_CANCEL);
      if (dialogResult == BDialog.CANCEL)
      {
        bFinished = true;
      }
      else if (dialogResult != BDialog.OK)
      {
        // Any result other than OK or CANCEL is treated as a programming error and leaves the loop
        // as an exception.
        throw new Exception("The \"" + STATION_CONVERTER_DIALOG_TITLE + "\" dialog returned a value (" + dialogResult +
                                ") other than \"BDialog.OK\" (" + BDialog.OK + ") or \"BDialog.CANCEL\" (" +
                                BDialog.CANCEL + ").");
      }
      else
      {
        try
        {
          BStationConverterOptionsPane.StationConverterOptions options = optionsPane.getStationConverterOptions();
          scOptions.setLastStationConverted(options.stationName);
          scOptions.save();
          convertStationFile(options.stationName, options.stationName + "_Knx");
          bFinished = true;
        }
        catch (Exception ex)
        {
          // The exception is shown in the error dialog. OK leaves bFinished false, so the same
          // options pane opens again, while Cancel ends the loop.
          if (BDialog.open(shell,
                           "Error converting Station",
                           "Could not convert the selected Station.",
                           BDialog.OK_CANCEL,
                           BDialog.ERROR_ICON,
                           ex)
              == BDialog.CANCEL)
          {
            bFinished = true;
          }
        }
      }
    }
  }

  /**
   * Reads ~stations/<input>/config.bog and the bundled template, then decides by which network is
   * present. Exactly one EibnetIpNetwork under the driver container selects the EIB-to-KNX path;
   * otherwise exactly one KnxNetwork selects the in-place update; otherwise only an info dialog is
   * shown. Both transforms edit the same parsed tree, so each writeStation call captures the tree
   * as it is at that moment.
   */
  private void convertStationFile(String inputStationName, String outputStationName)
      throws Exception
  {
    FilePath stationFilePath = new FilePath(STATIONS_HOME + "/" + inputStationName + "/config.bog");
    XElem station = XParser.make(BFileSystem.INSTANCE.pathToLocalFile(stationFilePath)).parse();

    // The template station is parsed anew on each call; transformEibStationToKnx copies parts of
    // its LocalInterfaces subtree.
    XElem defaultStation = XParser.make(((BIFile) DEFAULT_KNX_STATION_ORD.get()).getInputStream()).parse();

    // On the EIB path all output goes under the new station's folder, and the input station's
    // config.bog is only read.
    FilePath outputFilePath = new FilePath(STATIONS_HOME + "/" + outputStationName + "/config.bog");

    XElem eibNetworkElem = findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='eib:EibnetIpNetwork']");
    if (eibNetworkElem != null)
    {
      // Snapshot names come from replacing ".bog" in the path body, e.g. config.bog becomes
      // config_eib.xml. This first snapshot holds the untouched EIB tree.
      FilePath eibOutputFilePath = new FilePath(TextUtil.replace(outputFilePath.getBody(), ".bog", "_eib.xml"));
      BIFile eibOutputIFile =
          BFileSystem.INSTANCE.makeFile(eibOutputFilePath);
      XWriter eibWriter = new XWriter(eibOutputIFile.getOutputStream());
      eibWriter.prolog();
      writeStation(station, eibWriter);
      eibWriter.close();

      // This must run before the props update, because transformKnxStationToPropsVer29 looks only
      // for knx: action types, which exist only after transformPoint has renamed the eib: ones.
      transformEibStationToKnx(station, defaultStation);

      FilePath knxOutputFilePath = new FilePath(TextUtil.replace(outputFilePath.getBody(), ".bog", "_knx.xml"));
      BIFile knxOutputIFile =
          BFileSystem.INSTANCE.makeFile(knxOutputFilePath);
      XWriter knxWriter = new XWriter(knxOutputIFile.getOutputStream());
      knxWriter.prolog();
      writeStation(station, knxWriter);
      knxWriter.close();

      // The second stage works on the already converted tree, so the _knx_29.xml snapshot after it
      // matches the final content.
      transformKnxStationToPropsVer29(station, defaultStation);

      FilePath knx29OutputFilePath = new FilePath(TextUtil.replace(outputFilePath.getBody(), ".bog", "_knx_29.xml"));
      BIFile knx29OutputIFile =
          BFileSystem.INSTANCE.makeFile(knx29OutputFilePath);
      XWriter knx29Writer = new XWriter(knx29OutputIFile.getOutputStream());
      knx29Writer.prolog();
      writeStation(station, knx29Writer);
      knx29Writer.close();

      // The station file itself is written zipped, unlike the plain XML snapshots.
      BIFile outputIFile = BFileSystem.INSTANCE.makeFile(outputFilePath);
      XWriter writer = new XWriter(outputIFile.getOutputStream());
      writer.setZipped(true);
      writer.prolog();
      writeStation(station, writer);
      writer.close();
      BDialog.info(shell,
                   STATION_CONVERTER_DIALOG_TITLE,
                   "EIB Station '" + inputStationName + "' has been converted to KNX Station '" + outputStationName + "'.");
    }
    else
    {
      XElem knxNetworkElem = findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='knx:KnxNetwork']");
      if (knxNetworkElem != null)
      {
        // The original file is moved to a timestamped backup before anything is written, so the
        // old config.bog survives a later failed write. The parsed tree already in memory is not
        // affected by the move.
        FilePath backupFilePath = getBackupFilePath(stationFilePath);
        FileUtil.move(BFileSystem.INSTANCE.pathToLocalFile(stationFilePath),
                      BFileSystem.INSTANCE.pathToLocalFile(backupFilePath));

        // _before.xml and _after.xml bracket the single transform so the two trees can be
        // compared.
        FilePath beforeFilePath = new FilePath(TextUtil.replace(stationFilePath.getBody(), ".bog", "_before.xml"));
        BIFile beforeOutputIFile =
            BFileSystem.INSTANCE.makeFile(beforeFilePath);
        XWriter writer = new XWriter(beforeOutputIFile.getOutputStream());
        writer.prolog();
        writeStation(station, writer);
        writer.close();

        transformKnxStationToPropsVer29(station, defaultStation);

        FilePath afterFilePath = new FilePath(TextUtil.replace(stationFilePath.getBody(), ".bog", "_after.xml"));
        BIFile afterOutputIFile =
            BFileSystem.INSTANCE.makeFile(afterFilePath);
        writer = new XWriter(afterOutputIFile.getOutputStream());
        writer.prolog();
        writeStation(station, writer);
        writer.close();

        // Writes the updated tree, zipped, to the station's own config.bog path, which the move
        // above has just emptied.
        BIFile outputIFile = BFileSystem.INSTANCE.makeFile(stationFilePath);
        writer = new XWriter(outputIFile.getOutputStream());
        writer.setZipped(true);
        writer.prolog();
        writeStation(station, writer);
        writer.close();
        BDialog.info(shell,
                     STATION_UPDATER_DIALOG_TITLE,
                     "KNX Station '" + inputStationName + "' has been updated to the latest 'Properties Version'.");
      }
      else
      {
        // Also reached when a network element exists more than once, because findElement returns
        // null for several matches.
        BDialog.info(shell,
                     STATION_UPDATER_DIALOG_TITLE,
                     "KNX Station '" + inputStationName +
                         "' does not contain any instances of 'KnxNetwork' or 'EibnetIpNetwork' to convert.");
      }
    }
  }

  /**
   * Builds a backup name beside the existing file: the body up to the last ".bog", then "_backup
   * ", the current time as appended by BImportEtsProjectFilePane.appendTime, a dash, the
   * milliseconds padded to three digits (7 becomes "007"), and ".bog". Every colon in the result
   * becomes '-'. A body without ".bog" makes lastIndexOf return -1, and substring then throws.
   */
  private static final FilePath getBackupFilePath(FilePath existingFilePath)
  {
    String sFileName = existingFilePath.getBody();
    final StringBuffer sb = new StringBuffer(sFileName.length() + 31);
    sb.append(sFileName.substring(0, sFileName.lastIndexOf(".bog")));
    sb.append("_backup ");
    BAbsTime now = BAbsTime.make();
    BImportEtsProjectFilePane.appendTime(sb, now);
    sb.append('-');
    sb.append(TextUtil.padZeros(String.valueOf(now.getMillisecond()), 3));
    sb.append(".bog");
    return new FilePath(sb.toString().replace(':', '-'));
  }

  /**
   * Updates KNX elements to the newer property layout purely by removing content: ActionGroupDef
   * children, hideDynamicActions slots, four per-action property slots, and standard display-name
   * entries in point NameMaps. Nothing is added to the tree here.
   */
  private void transformKnxStationToPropsVer29(XElem station, XElem defaultStation)
      throws Exception
  {
    //Remove all Action Group Def
    XElem[] agDefParents = findAllElements(station, "p[p[@t='knx:ActionGroupDef']]");
    // With a nested condition, findAllElements returns the parents of matching children. The
    // matching children are then looked up again and detached from each parent.
    for (int j = 0; j < agDefParents.length; j++)
    {
      XElem[] agDefs = findChildElements(agDefParents[j], "p[@t='knx:ActionGroupDef']");
      for (int k = 0; k < agDefs.length; k++)
      {
        agDefParents[j].removeContent(agDefs[k]);
      }
    }
    // Only points of the eight listed types are visited, at any depth. Within each point, actions
    // and NameMaps are searched only among its direct children, while hideDynamicActions slots are
    // searched at any depth below the point.
    for (int i = 0; i < POINT_TYPES.length; i++)
    {
      XElem[] elems = findAllElements(station, "p[@t='" + POINT_TYPES[i] + "']");
      for (int j = 0; j < elems.length; j++)
      {
        XElem point = elems[j];

        //Remove hideDynamicActions slots and obsolete action properties
        XElem[] hdaParents = findAllElements(point, "p[p[@n='hideDynamicActions']]");
        // The parents are collected in full first and their slots removed afterwards, so the tree
        // does not change while findAllElements walks it.
        for (int k = 0; k < hdaParents.length; k++)
        {
          XElem hdaParent = hdaParents[k];
          XElem[] hdaElems = findChildElements(hdaParent, "p[@n='hideDynamicActions']");
          for (int l = 0; l < hdaElems.length; l++)
          {
            hdaParent.removeContent(hdaElems[l]);
          }
        }
        // Each of the four slots is removed only when exactly one child of that name exists,
        // because findChildElement returns null in every other case.
        for (int k = 0; k < KNX_ACTION_TYPES.length; k++)
        {
          XElem[] actions = findChildElements(point, "p[@t='" + KNX_ACTION_TYPES[k] + "']");
          for (int l = 0; l < actions.length; l++)
          {
            XElem actionElem = actions[l];
            XElem actionNameElem = findChildElement(actionElem, "p[@n='actionName']");
            if (actionNameElem != null)
            {
              actionElem.removeContent(actionNameElem);
            }
            XElem parentPointTypeElem = findChildElement(actionElem, "p[@n='parentPointType']");
            if (parentPointTypeElem != null)
            {
              actionElem.removeContent(parentPointTypeElem);
            }
            XElem parameterTypeSpecElem = findChildElement(actionElem, "p[@n='parameterTypeSpec']");
            if (parameterTypeSpecElem != null)
            {
              actionElem.removeContent(parameterTypeSpecElem);
            }
            XElem returnTypeSpecElem = findChildElement(actionElem, "p[@n='returnTypeSpec']");
            if (returnTypeSpecElem != null)
            {
              actionElem.removeContent(returnTypeSpecElem);
            }
          }
        }

        //Remove standard Proxy Ext display names from any NameMaps
        XElem[] nameMapElems = findChildElements(point, "p[@t='b:NameMap']");
        // Each listed entry is cut out of the NameMap value as literal text, e.g.
        // "active=%lexicon(knxnetIp:boolean.active)%;x=y;" becomes "x=y;". An entry that differs
        // by even one character stays.
        for (int k = 0; k < nameMapElems.length; k++)
        {
          XElem elem = nameMapElems[k];
          int vAttrIdx = elem.attrIndex("v");
          if (vAttrIdx >= 0)
          {
            String attrValue = elem.attrValue(vAttrIdx);
            for (int l = 0; l < KNX_STANDARD_PROXY_EXT_DISPLAY_NAMES.length; l++)
            {
              attrValue = TextUtil.replace(attrValue, KNX_STANDARD_PROXY_EXT_DISPLAY_NAMES[l], "");
            }
            elem.setAttr(vAttrIdx, attrValue);
          }
        }
      }
    }
  }

  /**
   * These are literal "name=value;" substrings removed from point NameMaps, applied in array
   * order. A match must be exact, including the trailing semicolon.
   */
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
   * Rewrites an EIB station tree into KNX form in place. It changes the service lists in the
   * NiagaraNetwork, the network element and its children, every device and device folder, and the
   * proxy extensions and actions of every point. Finally it sets the module mapping for the
   * demuxes, which keep their eib: types. Elements built from the template need handles, so the
   * largest existing handle is found first and each new element takes the next value.
   */
  private void transformEibStationToKnx(XElem station, XElem defaultStation)
      throws Exception
  {
    // Handles are hex, and counting up from the largest keeps the new ones unique. For example, a
    // largest handle of 0x1f gives "20" and "21" to the two new interface elements.
    int lastHandle = findLargestHandle(station);

    //Change NiagaraNetwork Services property
    XElem sysDefStationServices = findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='nd:NiagaraNetwork']/p[@t='nd:LocalSysDefStation']/p[@n='services']");
    int sysDefStationServicesAttrIdx = sysDefStationServices.attrIndex("v");
    if (sysDefStationServicesAttrIdx >= 0)
    {
      String sysDefStationServicesV = sysDefStationServices.attrValue(sysDefStationServicesAttrIdx);
      // Only the EIB network's entry inside the services text is swapped for the KNX network's
      // entry; the rest of the value stays as it was.
      sysDefStationServices.setAttr(sysDefStationServicesAttrIdx,
                                    TextUtil.replace(sysDefStationServicesV,
                                                     "eibnetIp$3aEibnetIpNetwork;",
                                                     "knxnetIp$3aKnxNetwork;"));
    }

    //Change ProviderStation Services property
    XElem[] providerStationElems = findElements(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='nd:NiagaraNetwork']/p[@t='nd:BogProvider']/p[@t='nd:ProviderStation']");
    // Each provider station's services slot gets the same swap. findElements ignores the leading
    // '/', so the lookup starts at the provider element.
    for (int i = 0; i < providerStationElems.length; i++)
    {
      XElem elem = findElement(providerStationElems[i], "/p[@n='services']");
      if (elem != null)
      {
        int attrIdx = elem.attrIndex("v");
        if (attrIdx >= 0)
        {
          String attrValue = elem.attrValue(attrIdx);
          elem.setAttr(attrIdx, TextUtil.replace(attrValue, "eibnetIp$3aEibnetIpNetwork;", "knxnetIp$3aKnxNetwork;"));
        }
      }
    }

    //Replace EibnetIpNetwork with KnxNetwork
    XElem eibNetworkElem = findElement(station, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='eib:EibnetIpNetwork']");
    if (eibNetworkElem != null)
    {
      // Replacing "m" means it now maps only the knx prefix. The demux step at the end adds an eib
      // mapping again for the eib: types that remain.
      eibNetworkElem.setAttr("m", "knx=knxnetIp");
      eibNetworkElem.setAttr("t", "knx:KnxNetwork");
      //Remove network actions
      XElem uploadElem = findChildElement(eibNetworkElem, "a[@n='upload']");
      if (uploadElem != null)
      {
        eibNetworkElem.removeContent(uploadElem);
      }
      XElem downloadElem = findChildElement(eibNetworkElem, "a[@n='download']");
      eibNetworkElem.removeContent(downloadElem);

      //Remove network workers and interMessageDelay
      XElem[] workerElems = findChildElements(eibNetworkElem, "p[@t='eib:EibnetWorker']");
      for (int i = 0; i < workerElems.length; i++)
      {
        eibNetworkElem.removeContent(workerElems[i]);
      }
      // The delay value is read before its slot is removed and is then handed down to the device
      // transforms; it is "" when the slot or its value is absent.
      XElem imDelayElem = findChildElement(eibNetworkElem, "p[@n='interMessageDelay']");
      String interMessageDelay = "";
      if (imDelayElem != null)
      {
        int attrIdx = imDelayElem.attrIndex("v");
        if (attrIdx >= 0)
        {
          interMessageDelay = imDelayElem.attrValue(attrIdx);
        }
      }
      eibNetworkElem.removeContent(imDelayElem);

      //Change BasicPollScheduler to KnxPollScheduler
      XElem pollSchedulerElem = findChildElement(eibNetworkElem, "p[@t='basic:BasicPollScheduler']");
      pollSchedulerElem.setAttr("t", "knx:KnxPollScheduler");
      // Its "basic" module mapping stays while another element of the station has a basic: type.
      if (!hasTypePrefix(station, "basic:"))
      {
        pollSchedulerElem.removeAttr("m");
      }

      //Replace EibnetIpLinkLayer with LocalInterfaces taken from the default station
      XElem linkLayerElem = findChildElement(eibNetworkElem, "p[@t='eib:EibnetIpLinkLayer']");
      // The three local adapter slots are DynamicEnums, and their selected tags become plain
      // values in the new adapterId struct. A missing slot yields an empty string.
      if (linkLayerElem != null)
      {
        XElem adapterElem = findChildElement(linkLayerElem, "p[@n='localAdapter']");
        XElem adapterIdElem = findChildElement(linkLayerElem, "p[@n='localAdapterId']");
        XElem ipAddressElem = findChildElement(linkLayerElem, "p[@n='localIpAddress']");

        String sAdapterId = getTagFromDynamicEnum(adapterIdElem);
        String sDescription = getTagFromDynamicEnum(adapterElem);
        String sIpAddress = getTagFromDynamicEnum(ipAddressElem);

        XElem knxLocalInterfacesElem = findElement(defaultStation, "/p[@t='b:Station']/p[@t='d:DriverContainer']/p[@t='knx:KnxNetwork']/p[@t='knx:LocalInterfaces']");
        if (knxLocalInterfacesElem != null)
        {
          // Only the attributes of the template elements are copied, so their handles can be
          // replaced and their children chosen one by one.
          XElem localInterfacesElem = shallowCopy(knxLocalInterfacesElem);
          localInterfacesElem.setAttr("h", Integer.toHexString(++lastHandle));

          XElem knxLocalInterfaceElem = findChildElement(knxLocalInterfacesElem, "p[@t='knx:LocalInterface']");
          XElem localInterfaceElem = shallowCopy(knxLocalInterfaceElem);
          localInterfaceElem.setAttr("h", Integer.toHexString(++lastHandle));
          localInterfacesElem.addContent(localInterfaceElem);

          // The localInterfaceId slot comes from the template as it is. adapterId is deep-copied
          // so that its three sub-slots can be set without changing the template tree.
          localInterfaceElem.addContent(findChildElement(knxLocalInterfaceElem, "p[@n='localInterfaceId']").copy());

          XElem newAdapterIdElem = findChildElement(knxLocalInterfaceElem, "p[@n='adapterId']").deepcopy();
          XElem subAdapterIdElem = findChildElement(newAdapterIdElem, "p[@n='adapterId']");
          subAdapterIdElem.setAttr("v", sAdapterId);
          XElem subDescriptionElem = findChildElement(newAdapterIdElem, "p[@n='description']");
          subDescriptionElem.setAttr("v", sDescription);
          XElem subIpAddressElem = findChildElement(newAdapterIdElem, "p[@n='ipAddress']");
          subIpAddressElem.setAttr("v", sIpAddress);
          localInterfaceElem.addContent(newAdapterIdElem);
          // Replacing at the link layer's index keeps the new LocalInterfaces in the same position
          // among the network's children.
          eibNetworkElem.replaceContent(eibNetworkElem.contentIndex(linkLayerElem), localInterfacesElem);
        }
        else
        {
          // Without a LocalInterfaces element in the template, the link layer is simply dropped
          // and no interface is created.
          eibNetworkElem.removeContent(linkLayerElem);
        }
      }

      //Remove EibnetIpTunnelLayer
      XElem tunnelElem = findChildElement(eibNetworkElem, "p[@t='eib:EibnetIpTunnelLayer']");
      eibNetworkElem.removeContent(tunnelElem);

      //Transform all Devices
      lastDeviceId = 0;
      // The counter starts again from zero, so device ids run 1, 2, 3 and so on, in the order
      // transformDevices visits the devices of this network.
      transformDevices(eibNetworkElem, interMessageDelay);
    }

    // This second pass covers every point in the whole station. Points inside device extensions
    // were converted already: their extensions and actions no longer have eib: types and their
    // NameMaps no longer contain "eibnetIp:", so this pass changes only points the device pass did
    // not reach.
    for (int i = 0; i < POINT_TYPES.length; i++)
    {
      XElem[] elems = findAllElements(station, "p[@t='" + POINT_TYPES[i] + "']");
      for (int j = 0; j < elems.length; j++)
      {
        XElem point = elems[j];
        transformPoint(point);
      }
    }

    //If any Demuxes exist, add eibnetIp module mapping to first Demux in file
    int firstLine = -1;
    XElem firstDemux = null;
    for (int i = 0; i < DEMUX_TYPES.length; i++)
    {
      XElem[] demuxes = findAllElements(station, "p[@t='" + DEMUX_TYPES[i] + "']");
      for (int j = 0; j < demuxes.length; j++)
      {
        // line() is the element's line in the parsed file, so the smallest value picks the demux
        // written first. The types are searched in array order, but only the line number decides.
        if (firstLine == -1 || demuxes[j].line() < firstLine)
        {
          firstLine = demuxes[j].line();
          firstDemux = demuxes[j];
        }
      }
    }
    if (firstDemux != null)
    {
      firstDemux.setAttr("m", "eib=eibnetIp");
    }
  }

  /**
   * Demux types that keep their eib: type name through the conversion, so their module mapping
   * must still be declared.
   */
  private static final String[] DEMUX_TYPES = {
    "eib:Knx3ByteDemux",
    "eib:KnxBoilerModeDemux",
    "eib:KnxStatusWithModeDemux"
  };

  /**
   * Copies the namespace, name and attributes but no children, giving a new element for the caller
   * to fill. Later setAttr calls on the copy do not change the source.
   */
  private static XElem shallowCopy(XElem elem)
  {
    XElem copy = new XElem();
    copy.setNs(elem.ns());
    copy.setName(elem.name());
    for (int i = 0; i < elem.attrSize(); i++)
    {
      copy.addAttr(elem.attrName(i), elem.attrValue(i));
    }
    return copy;
  }

  /**
   * Returns the tag of the selected ordinal from a DynamicEnum value of the form
   * "ordinal@{tag=ordinal,...}". For example, "1@{a=0,b=1}" gives "b". Tags are slot-escaped and
   * come back unescaped. Returns "" when the slot (at its default, so absent from the file) or its
   * "v" attribute is missing, the range is not in braces, or no entry has the current ordinal. A
   * value without '@', or with a non-numeric ordinal, throws.
   */
  private static String getTagFromDynamicEnum(XElem enumElem)
  {
    int attrIdx = enumElem == null ? -1 : enumElem.attrIndex("v");
    if (attrIdx >= 0)
    {
      String attrVal = enumElem.attrValue(attrIdx);
      String[] vParts = TextUtil.split(attrVal, '@');
      int currentOrdinal = Integer.parseInt(vParts[0]);
      if (vParts[1].startsWith("{") && vParts[1].endsWith("}"))
      {
        String[] enums = TextUtil.split(vParts[1].substring(1, vParts[1].length() - 1), ',');
        for (int i = 0; i < enums.length; i++)
        {
          String[] enumParts = TextUtil.split(enums[i], '=');
          int ordinal = Integer.parseInt(enumParts[1]);
          if (ordinal == currentOrdinal)
          {
            return SlotPath.unescape(enumParts[0]);
          }
        }
      }
    }
    return "";
  }

  /**
   * Walks a network or device folder. Devices at this level are retyped and converted first, then
   * each EIB device folder is retyped and walked recursively. Device ids are therefore assigned
   * depth-first, with a folder's own devices numbered before those in its subfolders.
   */
  private void transformDevices(XElem topElem, String interMessageDelay)
      throws Exception
  {
    XElem[] elems = findChildElements(topElem, "p[@t='eib:EibnetIpDevice']");
    for (int i = 0; i < elems.length; i++)
    {
      XElem device = elems[i];
      device.setAttr("t", "knx:KnxDevice");
      transformDevice(device, interMessageDelay);
    }
    XElem[] folders = findChildElements(topElem, "p[@t='eib:EibnetIpDeviceFolder']");
    for (int i = 0; i < folders.length; i++)
    {
      folders[i].setAttr("t", "knx:KnxDeviceFolder");
      transformDevices(folders[i], interMessageDelay);
    }
  }

  /**
   * Converts one device element in place. It removes its actions and worker slots, renames
   * description to friendlyName, and converts its point extension with everything in it. It then
   * inserts the deviceId and knxInstallation slots.
   */
  private void transformDevice(XElem device, String interMessageDelay)
      throws Exception
  {
    //Remove Actions
    XElem uploadElem = findChildElement(device, "a[@n='upload']");
    if (uploadElem != null)
    {
      device.removeContent(uploadElem);
    }
    XElem downloadElem = findChildElement(device, "a[@n='download']");
    device.removeContent(downloadElem);
    XElem connectElem = findChildElement(device, "a[@n='connect']");
    device.removeContent(connectElem);
    XElem disconnectElem = findChildElement(device, "a[@n='disconnect']");
    device.removeContent(disconnectElem);

    //Change description to friendlyName
    XElem descriptionElem = findChildElement(device, "p[@n='description']");
    if (descriptionElem != null)
    {
      descriptionElem.setAttr("n", "friendlyName");
    }

    //Remove workers
    XElem[] workerElems = findChildElements(device, "p[@t='eib:EibnetWorker']");
    for (int i = 0; i < workerElems.length; i++)
    {
      device.removeContent(workerElems[i]);
    }
    XElem[] connectWorkerElems = findChildElements(device, "p[@t='eib:EibnetConnectWorker']");
    for (int i = 0; i < connectWorkerElems.length; i++)
    {
      device.removeContent(connectWorkerElems[i]);
    }

    //Change extension type to KnxPointDeviceExt
    XElem pointDeviceExtElem = findChildElement(device, "p[@t='eib:EibnetIpPointDeviceExt']");
    if (pointDeviceExtElem != null)
    {
      pointDeviceExtElem.setAttr("t", "knx:KnxPointDeviceExt");
      transformPoints(pointDeviceExtElem);
    }

    //Add deviceId slot
    XElem deviceIdElem = new XElem("p");
    deviceIdElem.setAttr("n", "deviceId");
    deviceIdElem.setAttr("v", Integer.toString(++lastDeviceId));
    device.addContent(device.contentIndex(findChildElement(device, "p[@t='a:AlarmSourceInfo']")) + 1, deviceIdElem);

    //Add knxInstallation ref slot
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
   * Converts the points directly inside a point extension or point folder, then retypes each
   * eib:KnxPointFolder child and recurses into it. Folders of other types are not entered here.
   */
  private void transformPoints(XElem pointFolderElem)
      throws Exception
  {
    for (int i = 0; i < POINT_TYPES.length; i++)
    {
      XElem[] elems = findChildElements(pointFolderElem, "p[@t='" + POINT_TYPES[i] + "']");
      for (int j = 0; j < elems.length; j++)
      {
        XElem point = elems[j];
        transformPoint(point);
      }
    }

    XElem[] folders = findChildElements(pointFolderElem, "p[@t='eib:KnxPointFolder']");
    for (int i = 0; i < folders.length; i++)
    {
      folders[i].setAttr("t", "knx:KnxPointFolder");
      transformPoints(folders[i]);
    }
  }

  /**
   * Converts one point in place. Each EIB proxy extension among its direct children gets the knx:
   * prefix, its group addresses become a numeric address plus a style slot, and its dataType slot
   * becomes dataValueTypeId. After that, the NameMap module references and the EIB action types
   * are renamed.
   */
  private static void transformPoint(XElem point)
      throws Exception
  {
    for (int i = 0; i < PROXY_EXT_TYPES.length; i++)
    {
      XElem[] elems = findChildElements(point, "p[@t='" + PROXY_EXT_TYPES[i] + "']");
      for (int j = 0; j < elems.length; j++)
      {
        XElem proxyExtElem = elems[j];
        proxyExtElem.setAttr("t", TextUtil.replace(PROXY_EXT_TYPES[i], "eib:", "knx:"));

        //Convert extension's group addresses to numeric address plus style
        XElem gaFolderElem = findChildElement(proxyExtElem, "p[@t='eib:GroupAddressFolder']");
        if (gaFolderElem != null)
        {
          gaFolderElem.setAttr("t", "knx:GroupAddresses");
          XElem[] gaElems = findChildElements(gaFolderElem, "p[@t='eib:GroupAddress']");
          for (int k = 0; k < gaElems.length; k++)
          {
            XElem gaElem = gaElems[k];
            gaElem.setAttr("t", "knx:GroupAddress");
            XElem addressElem = findChildElement(gaElem, "p[@n='address']");
            int vAttrIdx = addressElem.attrIndex("v");
            if (vAttrIdx >= 0)
            {
              String addr = addressElem.attrValue(vAttrIdx);

              // BGroupAddress parses the stored address text. The element then keeps only the
              // integer address, and a new style slot records the style tag.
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

        //Add dataValueTypeId based on EIB dataType
        XElem dataTypeElem = findChildElement(proxyExtElem, "p[@n='dataType']");
        if (dataTypeElem != null)
        {
          int attrIdx = dataTypeElem.attrIndex("v");
          if (attrIdx >= 0)
          {
            String dataType = dataTypeElem.attrValue(attrIdx);
            // The value is converted and the slot renamed in place. Its "t" attribute is removed,
            // so the slot no longer carries a type.
            dataTypeElem.setAttr(attrIdx, getDataValueTypeId(dataType));
            dataTypeElem.setAttr("n", "dataValueTypeId");
            dataTypeElem.removeAttr("t");
          }
        }
        else
        {
          // An extension without a dataType slot gets "DPST-1-1" as its data value type.
          XElem newDataTypeElem = new XElem("p");
          newDataTypeElem.setAttr("n", "dataValueTypeId");
          newDataTypeElem.setAttr("v", "DPST-1-1");
          proxyExtElem.addContent(newDataTypeElem);
        }
      }
    }

    //Change any NameMap that references "eibnetIp" to reference "knxnetIp"
    XElem[] nameMapElems = findChildElements(point, "p[@t='b:NameMap']");
    for (int i = 0; i < nameMapElems.length; i++)
    {
      XElem elem = nameMapElems[i];
      int vAttrIdx = elem.attrIndex("v");
      if (vAttrIdx >= 0)
      {
        String attrValue = elem.attrValue(vAttrIdx);
        // Only the module prefix text is swapped, e.g. "%lexicon(eibnetIp:x)%" becomes
        // "%lexicon(knxnetIp:x)%".
        elem.setAttr(vAttrIdx, TextUtil.replace(attrValue, "eibnetIp:", "knxnetIp:"));
      }
    }

    // The two arrays are paired by index: the EIB name at position i is replaced by the KNX name
    // at position i. For example, eib:KnxTriggerOnAction at index 11 becomes
    // knx:KnxSwitchOnAction.
    for (int i = 0; i < EIB_ACTION_TYPES.length; i++)
    {
      XElem[] elems = findChildElements(point, "p[@t='" + EIB_ACTION_TYPES[i] + "']");
      for (int j = 0; j < elems.length; j++)
      {
        XElem elem = elems[j];
        elem.setAttr("t", KNX_ACTION_TYPES[i]);
      }
    }
  }

  /**
   * Maps an EIB data type name to a KNX DPST id. "unknown_4bit" gives "DPST-0-4"; any other
   * "unknown_" value is read as a byte count times 8, so "unknown_2byte" gives "DPST-0-16". For a
   * "dpt" value, the number before '_' is split into thousands and remainder, so "dpt9001_x" gives
   * 9001 and "DPST-9-1". Anything else comes back unchanged, and non-numeric parts or a dpt value
   * without '_' throw.
   */
  private static String getDataValueTypeId(String dataType)
  {
    if (dataType.startsWith("unknown_"))
    {
      if (dataType.endsWith("bit"))
      {
        return "DPST-0-" +
               dataType.substring("unknown_".length(),
                                  dataType.length() - "bit".length());
      }
      else
      {
        int bits = Integer.parseInt(dataType.substring("unknown_".length(), dataType.length() - "byte".length()))
                   * 8;
        return "DPST-0-" + Integer.toString(bits);
      }
    }
    else if (dataType.startsWith("dpt"))
    {
      int dt = Integer.parseInt(dataType.substring("dpt".length(), dataType.indexOf('_')));
      return "DPST-" + Integer.toString(dt / 1000) + "-" + Integer.toString(dt % 1000);
    }
    return dataType;
  }

  /**
   * Index-aligned with KNX_ACTION_TYPES: both arrays must keep the same length and order, because
   * transformPoint uses position i of this one to pick position i of the other.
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
    "eib:KnxToggleAction"
  };

  /**
   * transformKnxStationToPropsVer29 also reads this array on its own to find the actions whose
   * property slots it removes.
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
    "knx:KnxSwitchToggleAction"
  };

  /**
   * The four EIB proxy extension types. transformPoint gets each KNX type by replacing the "eib:"
   * prefix, e.g. eib:KnxNumericProxyExt becomes knx:KnxNumericProxyExt.
   */
  private static final String[] PROXY_EXT_TYPES = {
    "eib:KnxBooleanProxyExt",
    "eib:KnxEnumProxyExt",
    "eib:KnxNumericProxyExt",
    "eib:KnxStringProxyExt"
  };

  /**
   * Both transforms search only for these point types; points of any other type are left as they
   * are.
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

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BWbShell shell;
  /**
   * Counter for deviceId slots. It is reset to zero before a network's devices are converted and
   * incremented before each use, so the first id is 1.
   */
  private int lastDeviceId;

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  public static final String STATIONS_HOME = "~stations";
  private static final String STATION_CONVERTER_DIALOG_TITLE = "EIB to KNX Station Converter";
  private static final String STATION_UPDATER_DIALOG_TITLE = "KNX Station Updater";

  /**
   * Resolves a slash-separated path from topElem and returns the match only when there is exactly
   * one. Zero and several matches both give null, so callers cannot tell those two cases apart.
   */
  private static XElem findElement(XElem topElem,
                                   String xPath)
  {
    XElem[] elems = findElements(topElem, xPath);
    if (elems.length == 1)
    {
      return elems[0];
    }
    return null;
  }

  /**
   * Matches one step against the direct children only and, like findElement, returns null unless
   * exactly one child matches.
   */
  private static XElem findChildElement(XElem topElem,
                                        String xPathPart)
  {
    XElem[] elems = findChildElements(topElem, xPathPart);
    if (elems.length == 1)
    {
      return elems[0];
    }
    return null;
  }


  /**
   * Each non-empty step replaces the current set with the matching children of every element in
   * it, starting from topElem itself. Empty steps from a leading or doubled '/' are skipped. A
   * path with no non-empty step returns an empty array.
   */
  private static XElem[] findElements(XElem topElem,
                                      String xPath)
  {
    String[] xPathParts = TextUtil.split(xPath, '/');
    XElem[] searchElems = new XElem[]{topElem};
    Array<XElem> resultElems = new Array<>(XElem.class);
    for (int i = 0; i < xPathParts.length; i++)
    {
      if (!xPathParts[i].equals(""))
      {
        resultElems.clear();
        String xPathPart = xPathParts[i];
        for (int j = 0; j < searchElems.length; j++)
        {
          XElem searchElem = searchElems[j];
          resultElems.addAll(findChildElements(searchElem, xPathPart));
        }
        searchElems = resultElems.trim();
      }
    }
    return resultElems.trim();
  }

  /**
   * Collects the matches of one step at topElem and then, recursively, at each descendant in
   * pre-order. With a nested condition the results are parent elements, as findChildElements
   * returns them.
   */
  private XElem[] findAllElements(XElem topElem, String xPath)
  {
    Array<XElem> matches = new Array<>(XElem.class);
    matches.addAll(findChildElements(topElem, xPath));
    XElem[] elems = topElem.elems();
    for (int i = 0; i < elems.length; i++)
    {
      matches.addAll(findAllElements(elems[i], xPath));
    }
    return matches.trim();
  }

  private static XElem[] findChildElements(XElem topElem,
                                           String xPathPart)
  {
    Array<XElem> matches = new Array<>(XElem.class);
    String elemName = xPathPart.substring(0, xPathPart.indexOf('['));
    String xPathCondition = xPathPart.substring(elemName.length() + 1, xPathPart.lastIndexOf(']'));
    if (xPathCondition.startsWith("@"))
    {
      String attrName = xPathPart.substring(xPathPart.indexOf('@') + 1, xPathPart.indexOf('='));
      String attrValue = xPathPart.substring(xPathPart.indexOf('=') + 2, xPathPart.indexOf(']') - 1);
      XElem[] elems = topElem.elems(elemName);
      for (int j = 0; j < elems.length; j++)
      {
        XElem elem = elems[j];
        int attrIdx = elem.attrIndex(attrName);
        if (attrIdx >= 0 && elem.attrValue(attrIdx).equals(attrValue))
        {
          matches.add(elem);
        }
      }
    }
    else
    {
      // Nested condition: match topElem itself when one of its children satisfies the inner condition
      String attrName = xPathCondition.substring(xPathCondition.indexOf('@') + 1, xPathCondition.indexOf('='));
      // For "p[p[@t='knx:ActionGroupDef']]" the condition gives attribute "t" and value
      // "knx:ActionGroupDef". The children are still selected by the outer name.
      String attrValue = xPathCondition.substring(xPathCondition.indexOf('=') + 2, xPathCondition.indexOf(']') - 1);
      XElem[] elems = topElem.elems(elemName);
      for (int j = 0; j < elems.length; j++)
      {
        XElem elem = elems[j];
        int attrIdx = elem.attrIndex(attrName);
        if (attrIdx >= 0 && elem.attrValue(attrIdx).equals(attrValue))
        {
          // topElem is added once for each matching child, so a parent with two matching children
          // appears twice in the result.
          matches.add(topElem);
        }
      }
    }
    return matches.trim();
  }

  /**
   * Whether any element below topElem has a "t" attribute starting with the prefix, e.g. "basic:".
   */
  private static boolean hasTypePrefix(XElem topElem, String prefix)
  {
    XElem[] elems = topElem.elems();
    for (int i = 0; i < elems.length; i++)
    {
      int attrIdx = elems[i].attrIndex("t");
      // Returns at the first hit, checking each child's own "t" attribute before searching below
      // it.
      if ((attrIdx >= 0 && elems[i].attrValue(attrIdx).startsWith(prefix)) || hasTypePrefix(elems[i], prefix))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the element and its whole subtree to the writer. Callers write the prolog before this
   * and close the writer after it.
   */
  private static void writeStation(XElem stationElem, XWriter writer)
  {
    stationElem.write(writer);
  }

  /**
   * Returns the largest hex "h" value among the p elements below stationElem, or 0 when there is
   * none; e.g. handles "a" and "1f" give 31. Only p elements and their p descendants are visited,
   * and a handle that is not hex throws.
   */
  private int findLargestHandle(XElem stationElem)
  {
    int h = 0;
    XElem[] children = stationElem.elems("p");
    for (int i = 0; i < children.length; i++)
    {
      XElem child = children[i];
      int idx = child.attrIndex("h");
      if (idx >= 0)
      {
        int childH = Integer.parseInt(child.attrValue(idx), 16);
        if (childH > h)
        {
          h = childH;
        }
      }
      int childrenH = findLargestHandle(child);
      if (childrenH > h)
      {
        h = childrenH;
      }
    }
    return h;
  }

  /**
   * Template station bundled with this module. Its KnxNetwork LocalInterfaces subtree supplies the
   * structure for the interface created during EIB conversion.
   */
  private static final BOrd DEFAULT_KNX_STATION_ORD = BOrd.make("local:|module://knxStationConverter/knx/knx_station.xml");
}
