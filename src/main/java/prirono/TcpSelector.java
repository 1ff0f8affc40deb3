/*
 * Owns the sessions of one socket network and dispatches ready events to them. The constructor
 * registers the selector in the program's attributes under its network, attaches a handoff queue,
 * enqueues the done signal and starts a SessionRunner only if enter succeeds. run walks
 * readyEvents, applying each event's status to its session and draining it, then clears the
 * collection and signals doneSignal. post stores work under the lock in a DeferredRunner and wakes
 * the connect target. transform wakes the select target and fails every session.
 */
package prirono;

import java.io.IOException;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;
import prirono.util.SignalEvent;

public final class TcpSelector extends DeferredTaskQueue implements Runnable {

	/**
	 * Shared error value returned by fatalError.
	 */
	private static final KeyedValue FATAL_ERROR = ProxyError.create(40107,"Fatal problem with TcpSelector");

	/**
	 * Woken by post so it can pick up deferred work; set through setConnectTarget.
	 */
	private SelectorBase connectTarget;

	/**
	 * Woken by abort and by transform; set through setSelectTarget.
	 */
	private SelectorBase selectTarget;

	boolean stopping;

	/**
	 * Signalled at the end of each run; it is also enqueued on this task by the constructor.
	 */
	final SignalEvent doneSignal;

	/**
	 * Guards deferred and the session walk in transform.
	 */
	final Monitor lock;

	final ObjectSet sessions;

	boolean dispatching;

	/**
	 * Must be filled before each run; run consumes it and sets it to null.
	 */
	BaseCollection readyEvents;

	final SocketNetwork network;

	/**
	 * Created lazily under the lock by the first post.
	 */
	DeferredRunner deferred;

	final StreamFactory streamFactory;

	final SelectorHandoffQueue taskQueue;

	SessionRunner runner;

	IntListener sizeListener;

	/**
	 * The name of the program the selector serves; streams remember it to find their selector
	 * again.
	 */
	final String name;

	/**
	 * The key the selector is registered under in its program's attributes: its network.
	 */
	final Object key;

	/**
	 * Sets the new state before failing the sessions, so getOutcome already returns the new
	 * outcome for each of them.
	 */
	@Override
	protected Object transform(final int state,final Object value) {
		synchronized (this.lock) {
			this.setState(state,value);

			final SelectorBase target = this.selectTarget;

			if (target != null)
				target.wakeUp();

			// Walks a snapshot array, so sessions that change the set while being drained do not
			// disturb this loop.
			final Object[] active = this.sessions.toArray();
			for (int index = 0;index < active.length;index++) {
				final AbstractSession session = (AbstractSession)active[index];

				session.setState(getOutcome());

				session.applyStatus(-1);

				session.drain();
			}
		}
		// The base transform runs after the lock has been released.
		return super.transform(state,value);
	}

	@Override
	public void run() {
		// The listener is given the batch size before any event is dispatched.
		if (this.sizeListener != null)
			this.sizeListener.onValue(this.readyEvents.size());

		this.dispatching = true;
		final CollectionCursor cursor = this.readyEvents.iterator();

		// Stops early once the selector has ended; any undispatched events are dropped when
		// readyEvents is set to null.
		while (cursor.hasNext() && !this.hasEnded()) {
			final AbstractTask event = (AbstractTask)cursor.next();

			final AbstractSession session = (AbstractSession)event.getValue();

			session.applyStatus(event.getStatus());

			session.drain();
		}
		this.dispatching = false;
		this.readyEvents = null;
		this.doneSignal.signal();
	}

	@Override
	public void onStatus(final Outcome outcome) {
		// Acts only when isInProgress(). It then fails with 10007, cancels the select target and fails
		// with the given outcome, in that order.
		if (this.isInProgress()) {
			this.swapState(10007);
			this.abort();

			this.adoptOutcome((KeyedValue)outcome);
		}
	}

	public TcpSelector(final SocketNetwork network,final Program program) throws IOException {
		super(program);

		this.stopping = false;
		this.doneSignal = new SignalEvent();
		this.lock = Monitor.monitorOf(this + "{%]w0k");
		this.sessions = new ObjectSet();
		this.dispatching = false;
		this.network = network;
		this.name = program.name;
		this.key = network;
		// Makes the selector findable through its network in the program's attributes.
		program.attributes().put(this.key, this);
		this.streamFactory = network.streamFactory;
		this.taskQueue = new SelectorHandoffQueue(program);

		attach(this.taskQueue);
		enqueue(this.doneSignal);

		this.runner = new SessionRunner(this);

		// The runner starts only if enter returns true.
		if (enter((Object)this))
			this.runner.start();
	}

	/**
	 * Each of these three methods wraps a socket from the network's stream factory; an IOException
	 * from the factory passes straight to the caller.
	 */
	public ConnectionStream createStream() throws IOException {
		return new ConnectionStream(this,this.streamFactory.createSocket(),false);
	}

	public ConnectionStream connect(final boolean flag,final HostPort2 address) throws IOException {
		return new ConnectionStream(this,this.streamFactory.openStream(flag,address),false);
	}

	public ListeningSocket listen(final HostPort2 address,final boolean flag) throws IOException {
		return new ListeningSocket(this,this.streamFactory.openSocket(address,flag));
	}

	static void setConnectTarget(final TcpSelector selector,final SelectorBase target) {
		selector.connectTarget = target;
	}

	static void abortOf(final TcpSelector selector) {
		selector.abort();
	}

	private void abort() {
		final SelectorBase target = this.selectTarget;

		if (target != null)
			target.wakeUp();
	}

	static SelectorBase getConnectTarget(final TcpSelector selector) {
		return selector.connectTarget;
	}

	private void post(final Runnable runnable) {
		synchronized (this.lock) {
			if (this.deferred == null)
				this.deferred = new DeferredRunner();

			// Once this DeferredRunner has run, enqueue runs the task at once on the calling
			// thread, while the lock is still held.
			this.deferred.enqueue(runnable);

			if (this.connectTarget != null)
				this.connectTarget.wakeUp();
		}
	}

	static boolean failOf(final TcpSelector selector,final KeyedValue reason) {
		return selector.adoptOutcome(reason);
	}

	@Override
	public String toString() {
		return "{%]H3B" + this.timer;
	}

	static void post(final TcpSelector selector,final Runnable runnable) {
		selector.post(runnable);
	}

	static void enqueueOf(final TcpSelector selector,final Object task) {
		selector.enqueue((Runnable) task);
	}

	static void setSelectTarget(final TcpSelector selector,final SelectorBase target) {
		selector.selectTarget = target;
	}

	static KeyedValue fatalError() {
		return FATAL_ERROR;
	}
}
