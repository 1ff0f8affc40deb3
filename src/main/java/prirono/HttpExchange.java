package prirono;

import prirono.util.RingBuffer;

/**
 * One HTTP request and its response, as handed to the handler bound to the request's path.
 */
public abstract class HttpExchange extends CompletableChannel {

	/**
	 * Host and path the request was dispatched on.
	 */
	protected final String host;
	protected final String path;

	protected HttpExchange(final Program executor, final String host, final String path) {
		super(executor);
		this.host = host;
		this.path = path;
	}

	public final Program getExecutor() {
		return timer;
	}

	public final String getPath() {
		return this.path;
	}

	/**
	 * Answers with the status and its standard reason phrase.
	 */
	public final void fail(final int status) {
		fail(status, null);
	}

	/**
	 * Answers with the status and the message as reason phrase; a null message stands for the
	 * standard phrase.
	 */
	public final void fail(final int status, final String message) {
		send(new HttpResponse(status, message));
	}

	public final void notFound() {
		fail(404);
	}

	public abstract HttpRequestHeader getRequest();

	public abstract void send(HttpResponse response);

	/**
	 * Reads the request body, up to maxSize bytes, then passes the exchange to the action.
	 */
	public abstract void respond(int maxSize, MessageListener action);

	public abstract ChannelHandler takeSocket(RingBuffer residue);

	public abstract ChannelHandle getRequestBody();

	public abstract ContainerNode getLocalAddress();

	public abstract ContainerNode getRemoteAddress();

	public final ContainerNode getLocal() {
		return getLocalAddress();
	}

	public final ContainerNode getRemote() {
		return getRemoteAddress();
	}

	/**
	 * Hands the request body stream to the caller, who reads it.
	 */
	public final ChannelHandle takeStream() {
		return getRequestBody();
	}

	/**
	 * Ends the exchange without answering.
	 */
	public final void drop() {
		failWithCode(40025);
	}

	/**
	 * The local node the exchange arrived on.
	 */
	@Override
	public ConfigNode getRouteInfo() {
		return getLocalAddress();
	}
}
