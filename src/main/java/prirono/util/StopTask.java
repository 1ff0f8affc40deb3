/*
 * Runnable that logs the monitored process and its kill delay, then calls terminate on the
 * ProcessMonitor it was built with.
 */
package prirono.util;

import prirono.Log2;

public class StopTask implements Runnable {
  final ProcessMonitor monitor;

  StopTask(ProcessMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    Log2.log(
        (Object) ("{%]AEi" + ProcessMonitor.getProcess(monitor) + "{%]ckc"
            + ProcessMonitor.getKillDelay(monitor)), 138, "{%]yqU");

    monitor.terminate();

  }
}
