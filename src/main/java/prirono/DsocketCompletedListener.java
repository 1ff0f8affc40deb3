/*
 * Runnable that moves a PeerLink on after completion. It either accepts the link's base under the
 * "dsocket" tag or, when a local service and a next link both exist, schedules the next link's
 * timer task instead.
 */
package prirono;

public class DsocketCompletedListener
  implements Runnable
{
  final PeerLink owner;
  DsocketCompletedListener( final PeerLink owner ) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.checkProgramThread();
    if (PeerLink.getLocalService(owner) == null) {
      if (PeerLink.getBaseOf(owner).getStateCode() != 40036) {
        PeerLink.acceptWith(owner,PeerLink.getBaseOf(owner),"dsocket");
      }
    }
    else {
      final PeerLink parent = PeerLink.getNextLink(owner);
      if (parent != null) {
        // The timer task is submitted to the parent's own program, not the owner's.
        parent.program.submit(PeerLink.getTimerTask(parent));
      }
      else {
        PeerLink.acceptWith(owner,PeerLink.getBaseOf(owner),"dsocket");
      }
    }
  }

  @Override
  public String
    toString(
      )
  {
    return "DsocketCompletedListener for " + owner;
  }
}
