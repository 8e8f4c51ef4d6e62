// Stand-in for the framework's javax.baja.sys.BAbsTime (see README): a point in time.
package javax.baja.sys;

public final class BAbsTime
  extends BObject
{
  /** The current time. */
  public static BAbsTime make() { return new BAbsTime(System.currentTimeMillis()); }

  private BAbsTime(long millis)
  {
    this.millis = millis;
  }

  /** Milliseconds since 1970-01-01 00:00 UTC. */
  public long getMillis() { return millis; }

  /** The millisecond within the second, 0 to 999. */
  public int getMillisecond() { return (int) (millis % 1000); }

  private final long millis;
}
