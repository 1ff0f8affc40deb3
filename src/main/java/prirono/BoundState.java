package prirono;

/**
 * What a {@link BoundPacketHandler} is bound to: the host, the id its streams carry in their two
 * byte prefix, and the options that carry over from one state to the next.
 */
public final class BoundState {

	/**
	 * The host the streams go to
	 */
	final ContainerNode host;

	/**
	 * The id written in the two byte prefix; a negative id means no prefix
	 */
	final int streamId;

	/**
	 * Options kept when the state is replaced
	 */
	final Object options;

	/**
	 * The state this one was made from, if any
	 */
	final BoundState previous;

	BoundState(final ContainerNode host, final int streamId, final Object options,
			final BoundState previous) {
		this.host = host;
		this.streamId = streamId;
		this.options = options;
		this.previous = previous;
	}

	/**
	 * Streams carry the prefix only when the id fits its two bytes.
	 */
	boolean hasPrefix() {
		return streamId >= 0 && streamId <= 0xffff;
	}
}
