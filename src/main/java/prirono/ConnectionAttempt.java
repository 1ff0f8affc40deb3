package prirono;

public abstract class ConnectionAttempt extends ConnectTaskBase implements
		ScheduledTask {
	private ConnectionAttempt waitingOn;

	/**
	 * Three cases. If already queued, a second run gives up with 40001. With no connection yet, it
	 * starts or queues. Otherwise it handles the finished connection.
	 */
	public final void run() {
		if (queued) {
			terminate(40001);
		} else if (connection == null) {
			synchronized (group.errorTag) {
				waitingOn = group.tuning;
				ConnectionAttempt target =
						(waitingOn != null) ? waitingOn : parent;
				if (target != null) {
					// An attempt ahead with equal or higher priority wins, and this one waits in
					// its queue instead of connecting.
					if (target.priority <= priority) {
						queued = true;
						if (group.config.logEnabled) {
							Log2
									.log(
											this + "{%]R2W" + parent,
											15,
											"{%]ZSx");
						}
						target.enqueue(this);
						return;
					}
					if (group.config.logEnabled) {
						Log2
								.log(
										this + "{%]CPX"
												+ waitingOn,
										15, "{%]ZSx");
					}
				}
				// Claimed under the group lock before connecting.
				group.tuning = this;
			}
			Log2.log("{%]OnU" + request, 15, "{%]ZSx");
			connection = request.createRequest(context, options);
			// Listening on its own connection makes run be called again when the connection
			// finishes.
			connection.submit(this);
		} else {
			Preconditions.checkArgument(connection.hasEnded());
			FramedChannel res = connection.getResult();
			if (res != null) {
				onConnected(res);
				finishAs(TaskTypes.okOutcome);
			} else if (connection.describe2()) {
				Log2.log("{%]LxJ{%]T8p", 138, "{%]ZSx");
				finishAs(TaskTypes.internalErrorOutcome);
			} else if (connection.isConnected())
				finishAs(TaskTypes.internalErrorOutcome);
			else
				fetchStream(connection, "connect");
			synchronized (group.errorTag) {
				releaseQueue();
			}
		}
	}

	public ConnectionAttempt(ConnectionAttempt parent,
			ChannelAddress request, ConnectionContext c,
			ConnectionType options) {
		this.parent = parent;
		this.request = request;
		this.context = c;
		this.group = c.owner;
		this.options = options;
		this.priority = request.getHeaderSize();
		// The first run happens on the loop, not in the constructor.
		c.config.submit(this);
	}

	/**
	 * Unfinished: stays current. Finished with nothing ahead: clears current. Otherwise the
	 * attempt it waited on decides, recursively.
	 */
	private void releaseQueue() {
		if (!isDone())
			group.tuning = this;
		else if (waitingOn == null)
			group.tuning = null;
		else
			waitingOn.releaseQueue();
	}

	private final ConnectionAttempt parent;
	private final ChannelAddress request;
	protected final ConnectionContext context;
	protected final SocketSystem group;
	private final ConnectionType options;
	private final int priority;

	public final String toString() {
		return "{%]4Bq" + request;
	}

	protected abstract void onConnected(FramedChannel result);

	private ResultHandler4 connection;
	private boolean queued = false;
}
