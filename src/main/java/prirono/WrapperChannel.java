package prirono;

import prirono.util.RingBuffer;

/**
 * A channel of one program that stands for a channel opened by another one (the parent context,
 * or a connect attempt). Packets go out through the inner channel; frames the inner channel
 * receives are bound to this channel by a {@link ConfigApplier}, so they are handled on this
 * channel's program.
 */
public final class WrapperChannel extends FramedChannel {

	/**
	 * The channel this one stands for; null until a socket is attached.
	 */
	private FramedChannel inner;

	/**
	 * The route this channel stands for.
	 */
	private final ChannelAddress request;

	/**
	 * @param request the route this channel stands for; null takes the inner channel's request
	 */
	public WrapperChannel(final Program program, final FramedChannel inner, final ChannelAddress request) {
		super(program, request != null ? request : inner.getRequest());
		this.request = request != null ? request : inner.getRequest();
		if (inner != null)
			bind(inner);
	}

	/**
	 * Takes the inner channel: its frames come here, and this channel ends with it.
	 */
	private void bind(final FramedChannel channel) {
		this.inner = channel;
		channel.setHandler(new ConfigApplier(this));
		attach(channel);
	}

	/**
	 * Opens the address through the parent context and returns a result for this context that
	 * gets a wrapper around the channel opened there.
	 */
	public static ResultHandler4 attach(final ConnectionContext context, final ConnectionContext parent,
			final ConnectionType type, final ChannelAddress address) {
		final ResultHandler4 result = new ResultHandler4(context, address);
		final WrapperChannel wrapper = new WrapperChannel(context.config, null, address);
		final ResultHandler4 opened = address.createRequest(parent, type);
		// Once the parent side is done, its channel (or none) is handed over on this program.
		opened.submit(new Runnable() {
			@Override
			public void run() {
				final FramedChannel channel = opened.getResult();
				final KeyedValue socket = channel == null ? null : Outcome.of(channel);
				context.config.submit(new CallbackRunner(wrapper, socket, result));
			}
		});
		return result;
	}

	/**
	 * Hands the wrapper to the handler as its result.
	 */
	static void attachTo(final WrapperChannel wrapper, final ResultHandler4 handler) {
		handler.handleResult(wrapper);
	}

	/**
	 * The socket's value is the channel obtained; anything else fails the wrapper with it.
	 */
	static void attachSocket(final WrapperChannel wrapper, final KeyedValue socket) {
		final Object channel = socket.getValue2();
		if (channel instanceof FramedChannel)
			wrapper.bind((FramedChannel) channel);
		else
			wrapper.failWith(socket);
	}

	/**
	 * No channel was obtained: fails with 40027, the code of an unresolved route.
	 */
	void handleNoSocket() {
		failWithCode(40027);
	}

	@Override
	public FramedChannel createChannel(final Program program, final Listener handler) {
		final WrapperChannel channel = new WrapperChannel(program, inner, request);
		channel.setHandler(handler);
		return channel;
	}

	@Override
	protected int frameHash(final RingBuffer buffer, final int offset, final Object target) {
		return inner.frameHash(buffer, offset, target);
	}

	@Override
	protected boolean matchesFrame(final ChannelAddress target, final RingBuffer buffer, final int offset, final Object by) {
		return inner != null && inner.matchesFrame(target, buffer, offset, by);
	}

	@Override
	protected ChannelAddress parseRequest(final RingBuffer buffer, final int offset, final Object by) {
		return inner.parseRequest(buffer, offset, by);
	}

	@Override
	public boolean write(final PacketBuffer packet, final RingBuffer buffer, final int offset, final ChannelAddress by) {
		// Nothing can be sent before a socket is attached.
		return inner != null && inner.write(packet, buffer, offset, by);
	}

	@Override
	public int sizeFor(final long now) {
		return inner == null ? 0 : inner.sizeFor(now);
	}

	@Override
	public ChannelAddress getRequest() {
		return request;
	}
}
