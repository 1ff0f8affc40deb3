/*
 * When run, asks ConfigLoader to process the owner of the given PendingLoadRunner.
 */
package prirono;

public class ResultRunnable implements Runnable
{
	final PendingLoadRunner pending;

	@Override
	public void run()
	{
		ConfigLoader.triggerProcessing(PendingLoadRunner.getOwner(pending));
	}

	ResultRunnable(final PendingLoadRunner pending)
	{
		this.pending = pending;
	}
}
