/*
 * Replaces a transport's primary with a wait on a TaskQueue3 subscribed through the transport's
 * timer, then reopens or closes the transport when that wait ends. The constructor requires that
 * the transport has no secondary and has a primary; it detaches the primary and keeps the
 * primary's endpoint as the route. run acts only while this watcher is still the transport's
 * secondary and the transport is in progress.
 */
package prirono;

public final class ConnectWatcher implements Runnable {

	final AbstractTransport owner;

	final Position route;

	final TaskQueue3 handle;

	ConnectWatcher(final AbstractTransport transport) {
		this.owner = transport;

		Preconditions.checkArgument(AbstractTransport.getSecondary(transport) == null);

		Preconditions.checkArgument(AbstractTransport.getPrimary(transport) != null);

		this.route = AbstractTransport.getPrimary(transport).endpoint;

		AbstractTransport.getPrimary(transport).detach();

		this.handle = AbstractTransport.getTimer(transport).subscribe(transport.timer,AbstractTransport.getPolicy(transport), this.route);

		// A handle that has already ended is not waited on; this watcher is submitted straight to
		// the transport's timer.
		if (this.handle.hasEnded())
			transport.timer.submit(this);
		else {
			Log2.log((Object)(AbstractTransport.getUserData(transport) + "{%]0ju"), 15, AbstractTransport.getKey(transport));

			AbstractTransport.dispatchEvent(transport, this.handle);

			this.handle.submit(this);
		}
	}

	@Override
	public void run() {
		if (AbstractTransport.getSecondary(this.owner) == this && this.owner.isInProgress()) {
			// Clearing the secondary before acting means a second run fails the identity check
			// above and does nothing.
			AbstractTransport.setSecondary(this.owner, null);

			// A connected handle gets a fresh AttachTask as primary and reopens the transport; any
			// other ending closes it.
			if (this.handle.isConnected()) {
				Log2.log((Object)(AbstractTransport.getUserData(this.owner) + "{%]+Vj"), 15, AbstractTransport.getKey(this.owner));

				AbstractTransport.setPrimary(this.owner, new AttachTask(this.owner));

				this.owner.open();
			}
			else {
				Log2.log((Object)(AbstractTransport.getUserData(this.owner) + "{%]h/l"), 15, AbstractTransport.getKey(this.owner));

				this.owner.close2();
			}
		}
	}
}
