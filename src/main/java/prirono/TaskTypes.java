/*
 * Shared outcome constants looked up by ProxyError code; timeoutOutcome also carries an HTTP 504
 * hint.
 */
package prirono;

public final class TaskTypes {
  public static final KeyedValue okOutcome = ProxyError.lookup(40001);
  public static final KeyedValue internalErrorOutcome = ProxyError.lookup(40025);
  public static final KeyedValue connectFailedOutcome = ProxyError.lookup(40100);
  public static final KeyedValue timeoutOutcome = HttpStatusHint.wrap(504, ProxyError.lookup(40105));

  /**
   * Only 40001 and 40004 map to outcomes; any other code gives null.
   */
  public static KeyedValue forCode(int i) {
    switch (i) {
      case 40001:
        return okOutcome;
      case 40004:
        return Outcome.SHUTDOWN_STOP;
      default:
        return null;
    }
  }
}
