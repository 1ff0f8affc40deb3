package prirono;

import prirono.util.Handlers;

public final class StreamOpener extends TaskScheduler2 implements
		EventHandler {
	protected final ContainerNode createRequest(HostPort2 uri) {
		ContainerNode r = new TcpEndpoint(uri, reuseAddress);
		// Only uncached routes are wrapped in a RetryRoute, with 2 as its count.
		return cached ? r : new RetryRoute(2, r);
	}

	private void startConnect() {
		int port = sourceFactory.count();
		// -1 means the source has no more ports; the opener then ends with 40106.
		if (port == -1)
			applyState(40106);
		else {
			result = newRequest(new HostPort2(key, port));
			// The listen has been tried by now: the check runs next on the request's program.
			result.execute(readyHandler);
		}
	}

	private final Runnable readyHandler =
			new ConnectCheckTask(this);

	public StreamOpener(ConnectionContext c, IpAddress remoteAddr,
			Countable source, boolean reuseAddress, boolean cache) {
		super(c.config);
		this.endpoint = c;
		this.key = remoteAddr;
		this.sourceFactory = source;
		this.reuseAddress = reuseAddress;
		this.cached = cache;
		submit(Handlers.bind((EventHandler) this, (EventTarget) this));
	}

	@Override
	public final void handle(Outcome r) {
		// Closes this opener first, then passes the same outcome on to the pending request.
		onStatus(r);
		propagate(result, r);
	}

	static boolean terminate(StreamOpener opener, int code) {
		return opener.applyState(code);
	}

	/**
	 * PortRange takes start, offset, end, an order that differs from this method's.
	 */
	public static Countable createZone(int start, int end,
			int offset) {
		return new IntSequence(start, offset, end);
	}

	protected TaskQueue newRequest(HostPort2 uri) {
		return createRequest(uri).open(endpoint);
	}

	public final TcpSelector getTcpSelector() {
		// The cast fails if the request is not a TcpSelector; null before the first connect.
		return (TcpSelector) (Object) result;
	}

	/**
	 * Runs handler once the opener is done: either a port is bound (hasPort) or none was left.
	 */
	public final void setReadyHandler(Runnable handler) {
		submit(handler);
	}

	/**
	 * True once a listener is bound to one of the ports; the opener then ended with 40001.
	 */
	public final boolean hasPort() {
		return isConnected();
	}

	/**
	 * The listener on the bound port; null before the first port is tried.
	 */
	public final Listener2 getListener() {
		return (Listener2) result;
	}

	/**
	 * Passes the outcome on to the pending request, if there is one.
	 */
	private static void propagate(TaskQueue request, Outcome r) {
		if (request != null) {
			request.onStatus(r);
		}
	}

	@Override
	protected final void onReady() {
		// Skipped once done, so a late ready signal opens no new port.
		if (!hasEnded())
			startConnect();
	}

	static void startConnect(StreamOpener opener) {
		opener.startConnect();
	}

	static TaskQueue getResult(StreamOpener opener) {
		return opener.result;
	}

	private ConnectionContext endpoint;
	private Countable sourceFactory;
	private IpAddress key;
	private boolean reuseAddress, cached;
	private TaskQueue result;

}
