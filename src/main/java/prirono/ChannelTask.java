package prirono;

/**
 * A task that opens a channel for a stream factory within a connection context. Failures reported
 * from outside fail the task; onClose runs once when the task ends.
 */
public abstract class ChannelTask extends AbstractChannel {
	protected ChannelTask(ConnectionContext context, StreamFactory2 channel) {
		super(context.config);
		this.context = context;
		this.channel = channel;
	}

	@Override
	public ConfigNode getRouteInfo() {
		return channel;
	}

	/**
	 * Fails the task with reason, naming source.
	 */
	final void reportFailure(StateReader reason, String source) {
		fail(reason, source);
	}

	/**
	 * True when the task ended through a stop (40004).
	 */
	protected final boolean isCancelled() {
		return getCount() == 40004;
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
