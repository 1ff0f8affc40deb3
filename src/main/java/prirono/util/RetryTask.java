/*
 * Unless the ProcessMonitor has terminated, logs and reschedules the monitor's check task on its
 * timer after the monitor's timeout.
 */
package prirono.util;

import prirono.Log2;

public class RetryTask
  implements Runnable
{
  final ProcessMonitor owner;
  
  @Override public void run()
  { if (!ProcessMonitor.isTerminated(owner))
      { Log2.log((Object) ("{%]pTe" + ProcessMonitor.getTimeout(owner) + "{%]Pre" + ProcessMonitor.getProcess(owner) + "{%]O7k"),
                 15,"{%]yqU");
        owner.timer.schedule(ProcessMonitor.getTimeout(owner),
                                 ProcessMonitor.getCheckTask(owner)); };
    return; }
  
  RetryTask(final ProcessMonitor arg) { owner = arg; };
  
}
