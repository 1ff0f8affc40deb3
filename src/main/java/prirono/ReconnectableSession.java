package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RingDeque;

/**
 * Task that runs a status monitor for one channel id and hands its known
 * items to subscribers.
 */
public final class ReconnectableSession extends SequentialTaskRunner implements ReconnectingChannel {
	/**
	 * The current status monitor
	 */
	private ProxyTask2 monitor;
	
	private int limit;
	
	/**
	 * Number of times a monitor was launched
	 */
	private int attempts;
	
	private boolean stopped;
	
	/**
	 * Subscribed callbacks
	 */
	private final RingDeque listeners=new RingDeque();
	
	/**
	 * Items handed to every new subscriber
	 */
	private final ObjectSet items=new ObjectSet();
	
	/**
	 * One flush task is made and handed to every monitor this session launches.
	 */
	private final Runnable flushTask=new SessionFlushTask(this);
	
	/**
	 * The factory to create the monitors
	 */
	private final TaskFactory factory;

	/**
	 * Channel id the monitors are created for
	 */
	private final String channelId;
	
	private final ServerPool serverPool;
	
	/**
	 * New instance.
	 * 
	 * @param i
	 *            program to run inside of
	 * @param factory
	 *            creates the monitors
	 * @param channelId
	 *            channel id the monitors are created for
	 * @param proxy
	 */
	ReconnectableSession(final Program i, final TaskFactory factory,
			final String channelId, ServerPool proxy
	) {
		super(i);
		this.factory = factory;
		this.channelId = channelId;
		serverPool=proxy;
		// The reporter listens from construction on, before any launch.
		submit(new StatusReporter(this));
	}

	static ServerPool getServerPool(ReconnectableSession session) {
		return session.serverPool;
	}
	
	@Override
	public void subscribe(ObjectCallback callback) {
		// A new subscriber first gets every known item, then is added for later ones.
		for(final CollectionCursor cursor=items.iterator();cursor.hasNext();){
			callback.accept(cursor.next());
		}

		listeners.addLast(callback);
	}

	static String channelIdOf(ReconnectableSession session) {
		return session.channelId;
	}

	static boolean dispatchTo(ReconnectableSession session, StateReader event) {
		return session.adopt(event);
	}

	static ObjectSet getItems(ReconnectableSession session) {
		return session.items;
	}

	private static final boolean readEnabled() {
		return prirono.client.ClientLog.isEnabled();
	}
	
	@Override
	protected void begin(){
		// Every launch counts as an attempt and makes a new monitor, which replaces the previous
		// reference.
		attempts++;
		monitor=factory.
				create(timer, channelId,flushTask);
		// The monitor becomes a child and gets its 60 second timeout before it starts.
		attach((StatusListener2) monitor);
		monitor.postDelayed(60000);
		monitor.start();
	}

	static boolean reportFailure(ReconnectableSession session, int code) {
		return session.applyState(code);
	}

	static ProxyTask2 getMonitor(ReconnectableSession session) {
		return session.monitor;
	}

	static boolean isStopped(ReconnectableSession session) {
		return session.stopped;
	}

	static void setAttempts(ReconnectableSession session, int attempts) {
		session.attempts = attempts;
	}

	@Override
	public String getChannelId() {
		return channelId;
	}

	static RingDeque getListeners(ReconnectableSession session) {
		return session.listeners;
	}

	static boolean isEnabled() {
		return readEnabled();
	}

	static void setLimit(ReconnectableSession session, int limit) {
		session.limit = limit;
	}

	static int getAttempts(ReconnectableSession session) {
		return session.attempts;
	}

	static void setStopped(ReconnectableSession session, boolean stopped) {
		session.stopped = stopped;
	}

	static int getLimit(ReconnectableSession session) {
		return session.limit;
	}
}
