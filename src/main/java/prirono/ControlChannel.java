/*
 * Relays XML messages between a local handler and a peer through a shared multiplexer, and stamps
 * each outgoing one with the peer id. Outgoing nodes pass through handleNode, where the first
 * command other than a status must be "open"; sending it registers the channel on the multiplexer.
 * Incoming nodes pass through applyNode, which expects one "isopen" before any other command and
 * ends the channel on "close". The opened and closeReceived flags together make sure that either a
 * received close or apply unregisters the channel, and never both.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;

/**
 * A channel of XML messages exchanged with a peer over a connection.
 */
public final class ControlChannel extends AbstractHandler implements XmlConfigurable {
  private boolean opened = false;
  private boolean closeReceived = false;
  private boolean openReceived = false;
  private XmlChannelMultiplexer connection;
  private String peerId;
  private String channelType;

  @Override
  protected void handleNode(final XmlNode node) throws LocatedException {
    final String cmd = node.getAttribute("cmd", (String) null);

    if("close".equals(cmd)) throw new LocatedException(node, "User should not send close messages");
    final boolean isOpenMsg = "open".equals(cmd);
    // A null or status command is always allowed. Otherwise, before opening only "open" passes,
    // and after opening "open" is rejected. For example, a first "data" message throws here, and
    // so does a second "open".
    if(cmd!=null && !cmd.startsWith("status") && isOpenMsg==this.opened) throw new LocatedException(node, "An open message must be sent as the first message only; we were about to send an unexpected "+cmd+" message to peer");
    if(isOpenMsg) {
      node.setAttribute("type", this.channelType);
      this.opened=true;
      Preconditions.checkState(this.connection.register((Object) this));
    }
    node.setAttribute("id", ""+this.peerId);
    this.connection.forward(node);
  }

  /**
   * Handles a message received from the peer.
   */
  @Override
  public void applyNode(final XmlNode node) {
    // Once close has arrived, any later message is logged and dropped.
    if(this.closeReceived) {
      Log2.log((Object) "{%]2Z9", 10, "{%]bYz");
      return;
    }
    final String cmd = node.getAttribute("cmd", (String) null);
    if("close".equals(cmd)) {
      this.closeReceived = true;
      if(!this.hasEnded()) {
        adoptOutcome(ProblemReport.fromNode(node, true));
      }
      // Registration happened only on sending open, so a channel that never opened has nothing to
      // unregister.
      if(this.opened) this.connection.unregister((Object) this);
    } else {
      if(cmd==null || cmd.startsWith("status")) // can be received regardless of open status
        sendNode(node);
      else if("isopen".equals(cmd)==this.openReceived) { // first message received should be isopen
        adoptOutcome(ErrorFactory.protocolError("We expect to receive an isopen message exacly once; we received unexpected message "+cmd+" from peer"));
      } else {
        this.openReceived=true;
        sendNode(node);
      }
    }
  }

  /**
   *  Creates a new ControlChannel
   */
  public ControlChannel(final XmlChannelMultiplexer c, final String streamType, final String peerId) {
    super(c.getOwner());
    this.connection = c;
    this.peerId = peerId;
    this.channelType = streamType;
    enqueue(new CloseSessionTask(this, peerId, c));
    submit(new StringCallTask(this, c, peerId));
  }

  static boolean isOpened(final ControlChannel v) {
    return v.opened;
  }

  /**
   * Called once the channel has finished; unregisters it if it was opened and no close was received.
   */
  @Override
  public void apply() {
    // Valid only after the channel has ended.
    Preconditions.checkArgument(hasEnded());
    if(this.opened && !closeReceived) {
      this.closeReceived = true;
      this.connection.unregister((Object) this);
    }
  }

  @Override
  public String toString() {
    return this.peerId;
  }
}
