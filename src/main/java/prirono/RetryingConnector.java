package prirono;

import prirono.collections.util.ObjectHashMap;

/**
 * Task that runs its session through a backoff plan and keeps one
 * connection to the local endpoint.
 */
public final class RetryingConnector extends SequentialTaskRunner {

	/**
	 * The connection, created on first need
	 */
	private TimeGetter connection;

	/**
	 * Connections waiting to be served
	 */
	final ObjectHashMap pending7 = new ObjectHashMap();

	/**
	 * Made once and reused.
	 */
	private final Runnable retryTask = new RetryRunner(this);

	/**
	 * Supplies the time source and the count
	 */
	private final TimeSync factory;

	/**
	 * The session run by the backoff plan
	 */
	final AbstractStream session;
	
	/**
	 * @param capabilities1
	 * @param i
	 *            program to run inside of
	 */
	RetryingConnector(final TimeSync capabilities1, final Program i) {
		super(i);
		factory = capabilities1;
		// The session is made once, with this connector, and reused by every launch.
		session = new CloseHandler(this,i);
	}

	static Runnable getRetryTask(RetryingConnector connector) {
		return connector.retryTask;
	}

	/**
	 * Backoff from 5 seconds up to one hour, growing by 2.5
	 */
	private static prirono.util.TimerState newBackoff(TimeSource source) {
		// Example: delays of 5 s, 12.5 s, 31.25 s and so on, never above 3,600,000 ms.
		return prirono.util.DelayedTimerState.create(
				prirono.util.Delays.bounded(
					5 * 1000,
					60 * 60000,
					prirono.util.Delays.growth(
							5 * 1000, 60 * 60000, 2.5), 0), 1L, true).create(
				source);

	}

	private void ensureConnection() {
		// At most one connection is made. Later calls reuse it until setConnection replaces it.
		if (connection == null) {
			// The endpoint is read when the connection is created and is handed to its listener.
			Position endpoint = timer.getConnectionContext().getConnectionManager().createRequest();
			connection = new TimeGetter(this, timer);
			// The connection is started before it becomes a child and before its listener is
			// attached.
			connection.start();
			submitStatus((EventTarget) connection);
			connection.submit(new ServerSwitchTask(this, endpoint));
		}
	}
	
	@Override
	protected void begin(){
		// Each launch adds a new plan runner with a fresh backoff bound to the factory's time
		// source.
		submitStatus((EventTarget) new PlanRunner(session,newBackoff(factory.timeSource),"{%]GZg",1));
	}

	static int pollDelayOf(RetryingConnector connector) {
		return connector.pollDelay();
	}
	
	private int pollDelay(){
		return factory.getDelay();
	}

	static boolean addChildTo(RetryingConnector connector, EventTarget target) {
		return connector.submitStatus(target);
	}

	static TimeGetter getConnection(RetryingConnector connector) {
		return connector.connection;
	}

	static void setConnection(RetryingConnector connector, TimeGetter connection) {
		connector.connection = connection;
	}

	static void openConnection(RetryingConnector connector) {
		connector.ensureConnection();
	}

	static TimeSync getFactory(RetryingConnector connector) {
		return connector.factory;
	}

	static void scheduleOn(RetryingConnector connector, long delay, Runnable runnable) {
		connector.timer.schedule(delay, runnable);
	}
}
