package prirono;

import java.io.IOException;

/**
 * Continues blocked reads and writes of the owning stream once its engine
 * can proceed.
 */
public class IoTask implements Stoppable {

	/** The associated reader. */
	final StateUpdater owner;

	
	/**
	 * Creates a new task for the specified owner.
	 */
	IoTask(StateUpdater owner) {
		this.owner = owner;
	}
	

	/**
	 * Continues blocked reads/writes.
	 */
	@Override
	public void onReadyToRead() {
		try {
			
			// Requires an open engine and a registered read. A violated precondition is not caught
			// here.
			Preconditions.checkArgument(!StateUpdater.getOwner(this.owner).engine.isFinished());
			Preconditions.checkArgument(this.owner.readRegistered);
			// Wrapping is checked before unwrapping. The read handler is cleared only on the
			// unwrap path.
			if(StateUpdater.getOwner(this.owner).engine.flushEncryptedTo(SslStreamChannel.transportOf(StateUpdater.getOwner(owner)))) {
				this.owner.refreshInterest();
				this.owner.processPending();
			}
			else
				if(StateUpdater.getOwner(this.owner).engine.hasPendingInput()) {
					SslStreamChannel.transportOf(StateUpdater.getOwner(owner)).clearReadHandler(this);
					this.owner.refreshInterest();
					this.owner.processPending();
				}
		} catch (IOException e) {
			// Any I/O failure fails the owning channel with 40102.
			SslStreamChannel.invokeFinish(StateUpdater.getOwner(this.owner), 40102);
		}
	}

}
