package prirono;

public class FailureHandler implements ErrorHandler
{
	final Program owner;
	private boolean failed;

	@Override
	public void onError(Throwable err)
	{
		ManagedThread.current().reportError(err);
		this.owner.running = false;
		this.owner.stopped = true;
		// The first error aborts with 40025; any later error logs and aborts without a code.
		if (!this.failed)
		{
			Program.invokeFinish(this.owner, 40025);
			this.failed = true;
		}
		else
		{
			Log2.log((Object)"{%]V6l", 138, "{%]H5i");
			Program.abort(this.owner);
		}
	}

	FailureHandler(Program fail)
	{
		this.owner = fail;
		this.failed = false;
	}
}
