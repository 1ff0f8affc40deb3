/*
 * Builds a PrironoSystem from launcher and logicname, passes it with callback to
 * ProblemFactory.runSafely, and then returns that same instance.
 */
package prirono.p.android.osa;

import prirono.osa2.PrironoSystem;
import prirono.osa2.ProblemFactory;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.client.android.OctoLogMessageReceiver;

public final class PrironoCreatorHelper {
  public static PrironoSystem create(PrironoLauncher launcher, OctoLogMessageReceiver logger, Runnable callback,
      String logicname) {
    PrironoSystem os = new PrironoSystem(launcher, logicname);
    ProblemFactory.runSafely(os, callback);
    return os;
  }
}
