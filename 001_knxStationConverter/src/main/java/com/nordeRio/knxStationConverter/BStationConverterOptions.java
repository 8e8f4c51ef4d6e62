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
 * &lt;code&gt;BStationConverterOptions&lt;/code&gt;
 */
@NiagaraType
@NiagaraProperty (
  name = "lastStationConverted",
  type = "String",
  defaultValue = "",
  flags = 1
)
public final class BStationConverterOptions
  extends BUserOptions
{

  /*- Class Decl Info -*/
  public static final Type TYPE = Sys.loadType (BStationConverterOptions.class);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lastStationConverted"

  /**
   * Slot for the &lt;code&gt;lastStationConverted&lt;/code&gt; property.
   * @see #getLastStationConverted
   * @see #setLastStationConverted
   */
  public static final Property lastStationConverted = newProperty (1, "", null);

  /**
   * Get the &lt;code&gt;lastStationConverted&lt;/code&gt; property.
   * @see #lastStationConverted
   */
  public String getLastStationConverted() { return getString (lastStationConverted); }

  /**
   * Set the &lt;code&gt;lastStationConverted&lt;/code&gt; property.
   * @see #lastStationConverted
   */
  public void setLastStationConverted (String v) { setString (lastStationConverted, v, null); }

  //endregion Property "lastStationConverted"

  //region Type

  @Override
  public Type getType() { return TYPE; }

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static BStationConverterOptions make ()
  {
    // Created on the first call and cached after that. Later calls return the same instance, even
    // if the application changes.
    if (options == null)
    {
      BWidgetApplication app = BWidget.getApplication();
      // Outside a running widget application there is no options manager. A default instance is
      // used instead, so lastStationConverted starts empty.
      if (app != null)
        options = ((BStationConverterOptions)app.getOptionsManager().load (BStationConverterOptions.TYPE));
      else
        options = new BStationConverterOptions();
    }

    return options;
  }

  // Shared by all callers and set only by make().
  private static BStationConverterOptions options;
}
