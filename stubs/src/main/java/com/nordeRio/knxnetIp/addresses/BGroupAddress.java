// Replacement of the KNX driver module's group address (see README), written from the
// converter's calls: "m/i/s" is three-level (m 0-31, i 0-7, s 0-255), "m/s" two-level
// (m 0-31, s 0-2047), "n" free (0-65535). Any other text throws.
package com.nordeRio.knxnetIp.addresses;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;

public final class BGroupAddress
  extends BObject
{
  public static BGroupAddress make(String text)
  {
    if (!text.matches("[0-9]{1,5}(/[0-9]{1,5}){0,2}"))
    {
      throw new IllegalArgumentException("Not a group address: '" + text + "'");
    }
    String[] parts = text.split("/");
    int[] n = new int[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      n[i] = Integer.parseInt(parts[i]);
    }
    switch (parts.length)
    {
      case 3:
        check(text, n[0] <= 31 && n[1] <= 7 && n[2] <= 255);
        return new BGroupAddress((n[0] << 11) | (n[1] << 8) | n[2], THREE_LEVEL);
      case 2:
        check(text, n[0] <= 31 && n[1] <= 2047);
        return new BGroupAddress((n[0] << 11) | n[1], TWO_LEVEL);
      default:
        check(text, n[0] <= 65535);
        return new BGroupAddress(n[0], FREE);
    }
  }

  private static void check(String text, boolean inRange)
  {
    if (!inRange)
    {
      throw new IllegalArgumentException("Group address out of range: '" + text + "'");
    }
  }

  private BGroupAddress(int address, int style)
  {
    this.address = address;
    this.style = BDynamicEnum.make(style, STYLES);
  }

  public int getAddress() { return address; }

  /** The address style: "threeLevel", "twoLevel" or "free". */
  public BEnum getStyle() { return style; }

  private static final int THREE_LEVEL = 0;
  private static final int TWO_LEVEL = 1;
  private static final int FREE = 2;
  private static final BEnumRange STYLES = BEnumRange.make(new String[] {"threeLevel", "twoLevel", "free"});

  private final int address;
  private final BEnum style;
}
