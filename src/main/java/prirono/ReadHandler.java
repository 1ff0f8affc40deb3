/*
 * Reload step for an SSL stream channel. When flushing encrypted output to its transport returns
 * true, interest is refreshed and updated. A ready channel that is not registered for reads then
 * drops this write handler, flushes the transport and is marked registered; otherwise a second
 * flush follows. An IOException finishes the channel with code 40102.
 */
package prirono;

import java.io.IOException;

public class ReadHandler implements Reloadable {

	final StateUpdater owner;

	@Override
	public void reload() {
		try {
			if (StateUpdater.getOwner(this.owner).engine.flushEncryptedTo(SslStreamChannel.transportOf(StateUpdater.getOwner(this.owner)))) {
				owner.refreshInterest();

				owner.updateInterest();

				if (SslStreamChannel.isReady2Of(StateUpdater.getOwner(this.owner)) && !owner.isReadRegistered()) {
					SslStreamChannel.transportOf(StateUpdater.getOwner(this.owner)).clearWriteHandler(this);

					SslStreamChannel.transportOf(StateUpdater.getOwner(this.owner)).flush();

					SslStreamChannel.setRegistered(StateUpdater.getOwner(this.owner),true);
				}
				else
					StateUpdater.getOwner(this.owner).engine.flushEncryptedTo(SslStreamChannel.transportOf(StateUpdater.getOwner(this.owner)));
			}
		}
		catch (IOException ex) {
			SslStreamChannel.invokeFinish(StateUpdater.getOwner(this.owner),40102);
		}
	}

	ReadHandler(final StateUpdater updater) {
		this.owner = updater;
	}
}
