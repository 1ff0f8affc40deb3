/*
 * Listener that routes each received frame to the PortProbe that created it, together with the
 * slot fixed at construction, so the probe learns which of its slots the reply belongs to.
 */
package prirono;

public class PacketForwarder implements Listener
{    
  @Override
  public void handle(PooledFrame buffer)
  {
    PortProbe.onReply(probe,buffer,slot);
  }

  //--------------------------------------------------------------------------------------------

  /** The {@link PortProbe} that created this {@link PacketForwarder}. */
  final PortProbe probe;
  
  private final int slot;

  //--------------------------------------------------------------------------------------------

  // Internal life cycle.
  
  PacketForwarder(PortProbe probe,int slot)
  {
    this.probe = probe;
    this.slot = slot;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
