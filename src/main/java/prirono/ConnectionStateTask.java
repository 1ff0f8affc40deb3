package prirono;

public class ConnectionStateTask
	implements Runnable
{
	@Override
	public void run() {
		// Only states 30102 and 30103 do anything; both move the owner back to 30100. Any other
		// state leaves the owner untouched.
		switch (DirServerLookup.getState(owner))
		{
		case 30102:
			DirServerLookup.setState(owner, 30100);
			// Sets a fixed timeout of 600000 and schedules the owner's retry task after that
			// delay.
			DirServerLookup.setTimeout(owner, 600000);
			owner.context.schedule(DirServerLookup.getTimeout(owner), DirServerLookup.getRetryTask(owner));
			break;
			
		case 30103:
			DirServerLookup.setState(owner, 30100);
			owner.step();
			break;
		}
	}

	final DirServerLookup owner;
	
	ConnectionStateTask(DirServerLookup owner) {
		super();
		this.owner = owner;
	}
}
