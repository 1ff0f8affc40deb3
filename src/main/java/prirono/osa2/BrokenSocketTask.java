/*
 * Runs when the active connection's socket breaks down. It refreshes the client's progress and, if
 * a stream source exists, reports a connect I/O error to it and closes it. It then retries with
 * the stored stream name and port, but only when the active connection reports that it is not
 * connected; otherwise it only logs.
 */
package prirono.osa2;

import prirono.ErrorFactory;
import prirono.Log2;
import prirono.Outcome;

public class BrokenSocketTask implements Runnable{
  final ConnectTask connectTask;
  private final String streamName;
  private final int port;

  @Override
  public void run(){
    PrironoClient.updateProgressFor(ConnectTask.getOwner(this.connectTask));
    Log2.log((Object) "{%]uuI",15,"{%]aPG");
    if(PrironoClient.getStreamSourceFor(ConnectTask.getOwner(this.connectTask))!=null){
      Log2.log((Object) ("{%]RpP"+PrironoClient.getActiveConnection(ConnectTask.getOwner(this.connectTask)).getLabel()),15,"{%]aPG");
      PrironoClient.getStreamSourceFor(ConnectTask.getOwner(this.connectTask)).onStatus(Outcome.of(ErrorFactory.connectIoError("socket connection broke down.")));
      PrironoClient.getStreamSourceFor(ConnectTask.getOwner(this.connectTask)).close();
    }
    if(!PrironoClient.getActiveConnection(ConnectTask.getOwner(this.connectTask)).isConnected())
      PrironoClient.retryConnectFor(ConnectTask.getOwner(this.connectTask),streamName,port);
    else
      Log2.log((Object) "{%]ABN",15,"{%]aPG");
  }

  BrokenSocketTask(ConnectTask instance,String s,int i){
    super();
    this.connectTask = instance;
    this.streamName = s;
    this.port = i;
  }
}
