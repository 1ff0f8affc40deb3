package prirono;

import prirono.util.Handlers;

public final class StreamOpener extends TaskScheduler2 implements
		EventHandler {
	protected final ContainerNode createRequest(AbstractChannel3 uri) {
		ContainerNode r = new AddressRoute(uri, encrypted);
		// Only uncached routes are wrapped in a RetryRoute, with 2 as its count.
		return cached ? r : new RetryRoute(2, r);
	}

	private void startConnect() {
		int port = sourceFactory.next();
		// -1 means the source has no more ports; the opener then ends with 40106.
		if (port == -1)
			terminate(40106);
		else {
			result = newRequest(new Address(key, port));
			result.submit(readyHandler);
		}
	}

	private final Runnable readyHandler =
			new ConnectCheckTask(this);

	public StreamOpener(ConnectionContext c, IpAddress remoteAddr,
			Countable source, boolean isStream, boolean cache) {
		super(c.config);
		this.endpoint = c;
		this.key = remoteAddr;
		this.sourceFactory = source;
		this.encrypted = isStream;
		this.cached = cache;
		attachHandle(Handlers.bind((EventHandler) this, (EventTarget) this));
	}

	@Override
	public final void handle(Outcome r) {
		// Closes this opener first, then passes the same outcome on to the pending request.
		close(r);
		propagate(result, r);
	}

	static boolean terminate(StreamOpener opener, int code) {
		return opener.terminate(code);
	}

	/**
	 * PortRange takes start, offset, end, an order that differs from this method's.
	 */
	public static Countable createZone(int start, int end,
			int offset) {
		return new IntSequence(start, offset, end);
	}

	protected TaskQueue newRequest(AbstractChannel3 uri) {
		return createRequest(uri).open(endpoint);
	}

	public final TcpSelector getTcpSelector() {
		// The cast fails if the request is not a TcpSelector; null before the first connect.
		return (TcpSelector) result;
	}

	@Override
	protected final void onReady() {
		// Skipped once done, so a late ready signal opens no new port.
		if (!isReady())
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
	private boolean encrypted, cached;
	private TaskQueue result;

}
