package prirono;

public class LogThread extends ManagedThread
{
	@Override
	public void runTask()
	{
		try
		{
			// doClose runs in the finally block, even when loading or shutdown throws.
			LogController.doLoadConfig(log);
			LogController.doShutdown(log);
		}
		finally
		{
			LogController.close(log);
		}
	}
	
	/** called when a uncaught error occurs */
	@Override
	public void reportError(Throwable e)
	{
		// The error goes to stderr, since the log itself cannot take it, and the process exits
		// with status 0.
		System.err.println("LogInstance caught a throwable, and unable to continue nor log it:\n" + SystemClock3.describeThrowable(e));
	    SystemClock3.exit(0);
	}
	
	/** Stores reference to a logging instance */
	final LogController log;
	
	LogThread(LogController i, String name, int id)
	{
	    super(name, id);
		this.log = i;
	}
}
