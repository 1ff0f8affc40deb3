/*
 * Watches one request position on the owner transport's timer. When run while still the owner's
 * primary task, connected and in progress, it puts a fresh task in its place and reopens the
 * owner. The constructor requires that the owner has no primary or secondary task.
 */
package prirono;

public final class AttachTask implements Runnable {
AttachTask(final AbstractTransport t) {
  this.owner = t;
  Preconditions.checkArgument(AbstractTransport.getSecondary(this.owner) == null);
  Preconditions.checkArgument(AbstractTransport.getPrimary(this.owner) == null);
  this.endpoint = AbstractTransport.getTimer(this.owner).createRequest();
  this.attachment = AbstractTransport.getTimer(this.owner).createWatch(this.owner.timer, this.endpoint.seqNo);
  // A watch that has already ended runs the task straight on the owner's timer; otherwise the
  // notice is sent first and the task waits on the watch.
  if (this.attachment.hasEnded()) {
    this.owner.timer.submit(this);
  }
  else {
    AbstractTransport.dispatchNotice(this.owner, this.attachment);
    this.attachment.submit(this);
  }
}
@Override
public final void run() {
  if (AbstractTransport.getPrimary(this.owner) == this && this.attachment.isConnected() && this.owner.isInProgress()) {
    Log2.log((Object)(AbstractTransport.getUserData(this.owner)+"{%]5e8"),15,AbstractTransport.getKey(this.owner));
    // Clearing the primary first is required, since the new task's constructor rejects an owner
    // that still has one.
    AbstractTransport.setPrimary(this.owner, (AttachTask)null);
    // re open
    AbstractTransport.setPrimary(this.owner, new AttachTask(this.owner));
    this.owner.open();
  }
}
void detach() {
  AbstractTransport.setPrimary(this.owner, (AttachTask)null);
  this.attachment.close();
}
final AbstractTransport owner;
final StatusListener2 attachment;
final Position endpoint;
}
