package prirono.util;

import prirono.Log2;
import prirono.client.ClientLog;

public class DestroyTask implements Runnable {
  final ProcessMonitor monitor;

  DestroyTask(ProcessMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    // Settings are synced before the process is destroyed. The kill task is then scheduled with
    // getKillDelay(monitor) as its delay.
    ClientLog.getSettings().sync();
    Log2.log(
        (Object) ("{%]aqD" + ProcessMonitor.getProcess(monitor) + "{%]Yjm"
            + ProcessMonitor.getTimeout(monitor)), 138, "{%]yqU");
    ProcessMonitor.getProcess(monitor).destroy();
    monitor.timer.schedule((long) ProcessMonitor.getKillDelay(monitor),
        ProcessMonitor.getKillTask(monitor));
  }
}
