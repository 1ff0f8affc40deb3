/*
 * Callback set on the probe's ManagedSession. It removes the 1000 hold from pendingProbes and
 * moves the probe to state 40001 once nothing is pending.
 */
package prirono;

public class ProbeTimeoutTask implements Runnable {
  final PortProbe owner;

  ProbeTimeoutTask(PortProbe owner) {
    this.owner = owner;
  }

  public void run() {
    PortProbe probe = this.owner;
    int pendingProbes = PortProbe.getPendingProbes(probe) - 1000;
    PortProbe.setPendingProbes(probe, pendingProbes);
    if (pendingProbes <= 0) {
      PortProbe.applyStateOf(this.owner, 40001);
    }
  }
}
