/*
 * Closes the client's active connection if there is one and it is still in progress when this task
 * runs.
 */
package prirono.osa2;

import prirono.Log2;

public class ConnectCheckTask implements Runnable{
  final PrironoClient owner;
  
  @Override
  public void run(){
    if((PrironoClient.getActiveConnection(owner)!=null)&&(PrironoClient.getActiveConnection(owner).isInProgress())){
      Log2.log((Object) "{%]yO3",15,"{%]aPG");
      PrironoClient.getActiveConnection(owner).close();
    }
  }

  ConnectCheckTask(PrironoClient instance){
    super();
    this.owner = instance;
  }
}
