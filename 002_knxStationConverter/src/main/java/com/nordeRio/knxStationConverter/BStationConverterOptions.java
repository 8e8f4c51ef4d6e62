package com.nordeRio.knxStationConverter;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.options.BUserOptions;

/**
 * Remembered per user so the converter can preselect the station converted last time.
 */
@NiagaraProperty(
  name = "lastStationConverted",
  type = "String",
  defaultValue = "BString.DEFAULT",
  flags = 1
)
@NiagaraType
public final class BStationConverterOptions
  extends BUserOptions
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "lastStationConverted"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code lastStationConverted} property.
   * @see #getLastStationConverted
   * @see #setLastStationConverted
   */
  public static final Property lastStationConverted = newProperty(1, "", null);
  
  /**
   * Get the {@code lastStationConverted} property.
   * @see #lastStationConverted
   */
  public String getLastStationConverted() { return getString(lastStationConverted); }
  
  /**
   * Set the {@code lastStationConverted} property.
   * @see #lastStationConverted
   */
  public void setLastStationConverted(String v) { setString(lastStationConverted, v, null); }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationConverterOptions.class);
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static BStationConverterOptions make()
  {
    // Built on the first call and cached. Later calls return the same instance, even if an
    // application has started since.
    if (options == null)
    {
      BWidgetApplication app = BWidget.getApplication();
      if (app != null)
      {
        //Retrieve the options from the OptionsManager.
        options = (BStationConverterOptions) app.getOptionsManager().load(TYPE);
      }
      else
      {
        //No application is running, so there is no OptionsManager to load from.
        options = new BStationConverterOptions();
      }
    }
    return options;
  }

  /**
   * Shared by all callers of make(). It is only assigned while still null, so it is never replaced
   * once set.
   */
  private static BStationConverterOptions options;

}
