package prirono;

/**
 * A request handle that opens a channel for a stream factory within a connection context: begin
 * runs connect, and the channel's peer is handed over with setRequest. Failures reported from
 * outside fail the task; onClose runs once when the task ends.
 */
public abstract class ChannelTask extends RequestHandle {
	protected ChannelTask(ConnectionContext context, StreamFactory2 channel) {
		super(context, channel);
		this.context = context;
		this.channel = channel;
	}

	public ConfigNode getRouteInfo() {
		return channel;
	}

	/**
	 * Starts opening the channel.
	 */
	protected abstract void connect();

	@Override
	protected void begin() {
		connect();
	}

	/**
	 * Fails the task with the status code.
	 */
	final void failWithCode(int code) {
		reportError(code);
	}

	/**
	 * Fails the task with reason, naming source.
	 */
	final void reportFailure(StateReader reason, String source) {
		dispatch(reason, source);
	}

	/**
	 * True when the task ended through a stop (40004).
	 */
	protected final boolean isCancelled() {
		return getStateCode() == 40004;
	}

	@Override
	protected void onEnd() {
		onClose();
		super.onEnd();
	}

	/**
	 * Runs once when the task ends.
	 */
	protected void onClose() {
	}

	protected final ConnectionContext context;
	protected final StreamFactory2 channel;
}
