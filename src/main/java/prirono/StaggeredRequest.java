package prirono;

import prirono.collections.util.LinkedEntryList;

/**
 * Requests a result from the targets supplied by a holder, one request at a
 * time, with a timeout for each request.
 */
public final class StaggeredRequest extends SequentialTaskRunner implements EventHandler
{
	/** explains the failure of the request */
	private int errorCode = 40029;

	private Object result;
	/**
	 * Gets the result, or null if none has been received.
	 */
	public Object getResult()
	{
		return this.result;
	}
	private final Runnable timeoutTask;
	final private Holder source;

	private StatusListener2 current;

	private final LinkedEntryList pending5 = new LinkedEntryList();

	/**
	 * Requests from the next target the holder offers; fails once no target
	 * is left and no request is pending.
	 */
	private void fetch()
	{
		if (!this.hasEnded())
		{
			Object location = source.getValue();
			if (location == null)
			{
				// With no target left, the request fails with errorCode only once no earlier
				// request is pending; otherwise it waits for them.
				if (pending5.isEmpty())
					applyState(this.errorCode);
			}
			else
			{
				// The timeout is armed before the target is subscribed, so every request is
				// bounded by timeoutMillis.
				timer.schedule(timeoutMillis, timeoutTask);
				StatusListener2 current = source.getTarget();
				pending5.add(current);
				attach(current);
				ReceiveTask result = new ReceiveTask(this, current, 
                        location);
				current.submit(result);
			}
		}
	}

	final private int timeoutMillis;
	
	@Override
	public void handle(Outcome error)
	{
		// The outcome is recorded and also attached to the current target.
		recordOutcome(error);
		attachOutcome(current, error);
	}

	@Override
	protected void onStart()
	{
		// Any armed timeout is cancelled before the base start logic runs.
		timer.cancel(timeoutTask);
		super.onStart();
	}

	@Override
	protected void begin()
	{
		fetch();
	}

	public StatusListener2 getCurrent()
	{
		return current;
	}

	
	public StaggeredRequest(Program scheduler, Holder location)
	{
		// Default timeout is 3*1000 = 3000 milliseconds per request.
		this(scheduler, location, 3*1000);
	}
	public StaggeredRequest(Program scheduler, Holder location, int timeout)
	{
		super(scheduler);
		source = location;
		timeoutMillis = timeout;
		timeoutTask = new ProcessTask(this);
	}

	/**
	 * Adopts the outcome as the result of this request.
	 */
	private void recordOutcome(Outcome outcome)
	{
		onStatus(outcome);
	}

	/**
	 * Hands the outcome on to the target, if there is one.
	 */
	private static void attachOutcome(StatusListener2 target, Outcome outcome)
	{
		if (target != null)
			target.onStatus(outcome);
	}

	/**
	 * The node answered: it leaves the pending set and the armed timeout is dropped. False if the
	 * node was not pending.
	 */
	static boolean tryAccept(StaggeredRequest request, TaskQueue3 node)
	{
		request.timer.cancel(request.timeoutTask);
		return request.pending5.removeKey(node);
	}

	static void setCurrent(StaggeredRequest request, StatusListener2 node)
	{
		request.current = node;
	}

	static void setResult(StaggeredRequest request, Object result)
	{
		request.result = result;
	}

	static boolean checkCode(StaggeredRequest request, int code)
	{
		return request.applyState(code);
	}

	static void setErrorCode(StaggeredRequest request, int code)
	{
		request.errorCode = code;
	}

	static LinkedEntryList getPending(StaggeredRequest request)
	{
		return request.pending5;
	}

	static void triggerFetch(StaggeredRequest request)
	{
		request.fetch();
	}

}
