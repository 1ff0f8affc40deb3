package prirono;

public class IdleCloseTask implements Runnable {

	final MultiSlotChannel owner;

	@Override
	public void run() {
		// Acts only while the channel reports closed and the finish attempt returns true.
		if (this.owner.isInProgress() && MultiSlotChannel.tryFinishOf(this.owner,true))
			MultiSlotChannel.checkCodeOf(this.owner,40120);
	}

	IdleCloseTask(final MultiSlotChannel channel) {
		this.owner = channel;
	}
}
