package prirono;

import prirono.util.RingBuffer;

public class BufferedStream extends StreamTask {
	protected void onEmpty() {
		// Default implementation is a no-op.
	}

	@Override
	protected final void onStart() {
		// The read listener is reset on every start; reading begins only while active.
		listener.reset();
		if (isActive())
			read(source, listener);
	}

	private final ReadListener listener =
			new BufferReadTask(this);

	public final RingBuffer getBuffer() {
		return buffer;
	}

	private RingBuffer buffer;
	private final ChannelHandle source;
	private int offset, limit;

	public BufferedStream(ChannelHandle source, RingBuffer buffer,
			int offset, int limit) {
		super(source.getScheduler());
		// offset must not exceed limit.
		Preconditions.checkArgument(offset <= limit);
		this.source = source;
		this.buffer = buffer;
		this.offset = offset;
		this.limit = limit;
		addSource(source);
	}

	public BufferedStream(ChannelHandle source, int initPad, int maxPad) {
		this(source, new RingBuffer(maxPad), initPad, maxPad);
	}

	public BufferedStream(ChannelHandle source, int maxPad) {
		// The buffer size is capped at 64 while offset and limit are both maxPad. For example,
		// maxPad 1000 gives RingBuffer(64), offset 1000, limit 1000.
		this(source, new RingBuffer(maxPad < 64 ? maxPad : 64), maxPad, maxPad);
	}

	static void setOffset(BufferedStream stream, int offset) {
		stream.offset = offset;
	}

	static void setLimit(BufferedStream stream, int limit) {
		stream.limit = limit;
	}

	static int getLimit(BufferedStream stream) {
		return stream.limit;
	}

	static ChannelHandle getSource(BufferedStream stream) {
		return stream.source;
	}

	static int getOffset(BufferedStream stream) {
		return stream.offset;
	}

	static RingBuffer bufferOf(BufferedStream stream) {
		return stream.buffer;
	}

	static boolean terminate(BufferedStream stream, int code) {
		return stream.terminate(code);
	}

	/**
	 * Ends the stream with code; false when it had already ended.
	 */
	protected final boolean terminate(int code) {
		return applyState(code);
	}

	public final boolean isFailure() {
		return StatusCodes.isShutdownCode(getStateCode());
	}

	/**
	 * True once every expected byte was read (the stream ended with 40001).
	 */
	public final boolean isComplete() {
		return hasEnded() && getStateCode() == 40001;
	}

	/**
	 * The number of bytes read into the buffer.
	 */
	public final int length() {
		return buffer.length();
	}

	public final void addCallback(Runnable callback) {
		submit(callback);
	}

	public final void onDone(Runnable callback) {
		submit(callback);
	}
}
