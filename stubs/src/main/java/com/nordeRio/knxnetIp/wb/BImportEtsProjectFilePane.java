// Replacement of the KNX driver module's ETS import pane (see README): only the time format that
// the converter borrows for its backup names.
package com.nordeRio.knxnetIp.wb;

import java.text.SimpleDateFormat;
import java.util.Date;
import javax.baja.sys.BAbsTime;

public final class BImportEtsProjectFilePane
{
  /** Appends the time as "yyyy-MM-dd HH:mm:ss", in this machine's time zone. */
  public static void appendTime(StringBuffer sb, BAbsTime time)
  {
    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time.getMillis())));
  }
}
