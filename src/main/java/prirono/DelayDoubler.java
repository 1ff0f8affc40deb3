package prirono;

public class DelayDoubler implements Runnable
{
	final DirServerLookup owner;

	DelayDoubler(DirServerLookup f)
	{
		this.owner = f;
	}

	@Override
	public void run()
	{
		if (DirServerLookup.getState(this.owner) == 30104)
		{
			// grow the timeout by half, capped at 12 hours
			DirServerLookup.setTimeout(this.owner, (DirServerLookup.getTimeout(this.owner) + DirServerLookup.getTimeout(this.owner) / 2));
			// Example: a timeout of 40000 becomes 60000, while 30000000 becomes 45000000 and is
			// then clamped.
			if (DirServerLookup.getTimeout(this.owner) > 43200000)
			{
				DirServerLookup.setTimeout(this.owner, 43200000);
			}
			this.owner.step();
		}
	}
}
