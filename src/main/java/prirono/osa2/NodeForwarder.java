/*
 * Passes every node received on the connection to the owning client's handshake handling, reaching
 * the client through the ConnectTask that created it.
 */
package prirono.osa2;

import prirono.XmlConsumer;
import prirono.util.xml.XmlNode;

public class NodeForwarder implements XmlConsumer{
  final ConnectTask connectTask;

  NodeForwarder(ConnectTask instance){
    super();
    this.connectTask = instance;
  }

  @Override
  public void accept(XmlNode node){
    PrironoClient.handleHandshakeFor(ConnectTask.getOwner(this.connectTask),node);
  }
}
