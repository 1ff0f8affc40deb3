/*
 * Channel opener whose session is the intercom host's connection for the target address's host.
 */
package prirono;

import prirono.util.RingBuffer;

public class ResolverTask extends ChannelOpener {
  final IntercomAddress address;
  private final IntercomHost intercomHost;

  ResolverTask(IntercomAddress address, ConnectionContext context, StreamFactory2 factory, int i, RingBuffer data, IntercomHost intercomHost) {
    super(context, factory, i, data);
    this.address = address;
    this.intercomHost = intercomHost;
  }

  /**
   * When no connection is returned, it logs and still returns null to the caller.
   */
  protected PeerModel createSession() {
    PeerModel peer = this.intercomHost.getOrCreateConnection(this.address.host);
    if (peer == null) {
      Log2.log((Object) new StringBuilder("{%]HiT").append(this.address.host).toString(), 12, "{%]dWV");
    }
    return peer;
  }
}
