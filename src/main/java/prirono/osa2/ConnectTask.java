/*
 * Finishes a connect attempt from its ResultFuture. On success it wraps the result channel in a
 * LoggingConnection and installs it as the client's active connection. It then submits a
 * BrokenSocketTask carrying the same stream name and port, routes incoming nodes through a
 * NodeForwarder to the client's handshake handling, starts the connection and sends
 * prirono-connect with supportedversions v1. On failure it asks the client to reconnect.
 */
package prirono.osa2;

import prirono.ChannelHandler;
import prirono.Log2;
import prirono.ResultFuture;
import prirono.util.RingBuffer;
import prirono.util.xml.XmlNode;

public class ConnectTask implements Runnable{
  final PrironoClient owner;
  private final ResultFuture source;
  private final String streamName;
  private final int connectPort;

  @Override
  public void run(){
    PrironoClient.updateProgressFor(this.owner);
    if(source.isConnected()){
      Log2.log((Object) "{%]Ozx",15,"{%]aPG");
      ChannelHandler socket=source.getResultChannel();
      PrironoClient.setConnectionFor(this.owner,new LoggingConnection(this,this.owner.timer,new RingBuffer(),socket,"{%]aPG"));
      PrironoClient.getActiveConnection(this.owner).submit(new BrokenSocketTask(this,streamName,connectPort));
      PrironoClient.getActiveConnection(this.owner).setListener(new NodeForwarder(this));
      PrironoClient.getActiveConnection(this.owner).start();
      PrironoClient.getActiveConnection(this.owner).accept(new XmlNode("prirono-connect").setAttribute("supportedversions","v1"));
    }
    else
      PrironoClient.reconnectFor(this.owner);
  }

  ConnectTask(PrironoClient instance,ResultFuture future,String streamName,int connectPort){
    super();
    this.owner = instance;
    this.source = future;
    this.streamName = streamName;
    this.connectPort = connectPort;
  }

  static PrironoClient getOwner(ConnectTask task){
    return task.owner;
  }
}
