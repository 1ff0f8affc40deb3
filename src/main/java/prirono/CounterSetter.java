package prirono;

/**
 * A value reported under a name of the session's reference tree. It is bound to the session of its
 * queue from creation until it is done; setValue hands its current value to an emitter.
 */
public abstract class CounterSetter implements StatusListener3 {

	/**
	 * Kind flags of the value: the low 32 bits of the semantics given at creation
	 */
	final int options;

	/**
	 * The session that routes to this value, with its trackers and tracker slots
	 */
	final Session context;

	/**
	 * The queue that created this value
	 */
	final SessionClockFactory queue;

	/**
	 * The arguments this value is routed by, may be null
	 */
	final Object[] args;

	/**
	 * The name the value is reported under, as acquired from the reference tree
	 */
	final HostName target;

	/**
	 * While set, the value changes but is not published to the trackers
	 */
	boolean suspended = false;

	private boolean done = false;

	CounterSetter(final long semantics, final HostName host, final SessionClockFactory queue, final Object[] args) {
		this.options = (int) semantics;
		this.queue = queue;
		this.context = queue.owner;
		this.args = args;
		this.target = context.bind(this, host);
	}

	abstract void writeValueTo(Emitter emitter);

	/**
	 * Unbinds the value from its session the first time; false if it was already done.
	 */
	boolean markDone() {
		if (done) {
			return false;
		}
		done = true;
		queue.readyTasks.removeKey(this);
		context.unbind(this);
		return true;
	}

	public void finish(final Outcome outcome) {
		markDone();
	}

	@Override
	public void onStatus(final Outcome outcome) {
		finish(outcome);
	}

	@Override
	public void close() {
		onStatus(Outcome.STOP);
	}
}
