package prirono;

import prirono.collections.util.MapCollection;

/**
 * Configuration node that can open and resolve streams.
 */
public abstract class ContainerNode extends ConfigNode {

	/**
	 * The handler is set only when non-null; otherwise the listener keeps the handler open gave
	 * it.
	 */
	public final Listener2 openStream(ConnectionContext src, Connector4 handler) {
		Listener2 src2 = open(src);
		if (handler != null)
			src2.setHandler(handler);
		return src2;
	}

	public final ResultFuture resolve(ConnectionContext src, ConnectionType result) {
		// Same as resolveWithCallback with no attempt buffer.
		return resolveWithCallback(src, result, null);
	}

	public abstract ResultFuture resolveWithCallback(ConnectionContext src, ConnectionType result,
		prirono.util.RingBuffer attempt);

	public abstract Listener2 open(ConnectionContext sink);

	@Override
	public ConfigNode resolve(Transformer2 context) {
		return rebind(context);
	}

	public String describe() {
		prirono.util.TextBuffer answer = new prirono.util.TextBuffer();
		answer.putChar('[');
		appendTo(answer);
		answer.putChar(']');
		return answer.toString();
	}

	public abstract ContainerNode rebind(Transformer2 context);

	/**
	 * The address requests to this node go to; its text is what a Host header names.
	 */
	public final HostPort2 getRoute() {
		return getRootAddress();
	}

	public final HostPort2 getHostPort() {
		return getRootAddress();
	}

	public final HostPort2 hostPort() {
		return getRootAddress();
	}

	/**
	 * A node with no parent is the root of its tree.
	 */
	public final boolean isRoot() {
		return getParent() == null;
	}

	public final String getName() {
		return getLabel2();
	}

	/**
	 * Hook run when a body stream from this endpoint has started; nodes need nothing by default.
	 */
	public void submitAsync(HttpBodyStream stream) {
	}

	/**
	 * How many connections the node takes at a time; 0 when it sets no limit.
	 */
	public int available() {
		return 0;
	}

	protected ContainerNode(MapCollection values) {
		super(values);
	}

	/**
	 * The connection type is chosen for this node by the timer queue's type selector.
	 */
	public final ResultFuture resolveRequest(Program source) {
		ConnectionContext src = source.getConnectionContext();
		ConnectionType measure = src.getProxyConfig().evaluate(this);
		return resolveWithCallback(src, measure, null);
	}
}
