/*
 * Logs one final message and then stops Log2 when run.
 */
package prirono.osa2;

import prirono.Log2;

public class LogFlushTask implements Runnable{
  final StartSystemTask owner;

  @Override
  public void run(){
    Log2.log((Object) "{%]shy",15,"{%]9wW");
    Log2.stop();
  }

  LogFlushTask(StartSystemTask task){
    super();
    this.owner = task;
  }
}
