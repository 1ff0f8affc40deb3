/*
 * Connection attempt that, once connected, wraps the channel in an OctogramSession and records it
 * in the group's closed map under the channel's request. When the group's config enables logging,
 * it logs the request first.
 */
package prirono;

public class ServerConnection extends ConnectionAttempt
{
  @Override
  protected void onConnected(FramedChannel channel)
  {
    if (group.config.logEnabled)
      Log2.log((Object) ("{%]I5/" + channel.getRequest()),15,"{%]ZSx");
    OctogramSession session = new OctogramSession(context,channel);
    // Updates to closed are made while holding group.errorTag.
    synchronized (group.errorTag) {
      group.closed.put(channel.getRequest(),session);
    }
  }

  //--------------------------------------------------------------------------------------------
  
  final OctoPortAddress address;
  
  //--------------------------------------------------------------------------------------------

  // Internal life cycle.

  ServerConnection(OctoPortAddress address,ConnectionAttempt antecedent,ChannelAddress request,ConnectionContext send,ConnectionType target) 
  {
    super(antecedent,request,send,target);
    this.address = address;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
