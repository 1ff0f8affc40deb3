package prirono.util;

import prirono.Log2;

public class TerminateTask
  implements Runnable
{
  
  final ProcessMonitor owner;
  
  /**
   * applyStateOf runs only when the process has stopped. The process is then always destroyed and
   * the monitor terminated.
   */
  @Override public void run() { if (!owner.isInProgress())
                        ProcessMonitor.applyStateOf(owner,40029);
                      Log2.log((Object) ("{%]MGl" + ProcessMonitor.getProcess(owner) + "{%]vZ7"),
                          15,"{%]yqU");
                      ProcessMonitor.getProcess(owner).destroy();
                      owner.terminate(); }
  
  TerminateTask(final ProcessMonitor theMon) { owner = theMon; }
  
}
