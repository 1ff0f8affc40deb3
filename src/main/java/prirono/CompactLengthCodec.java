package prirono;

import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * Packet framing for a {@link StreamPacketPipe}: each packet is preceded by its length as a
 * 4-byte big-endian int. A negative length starts an error frame, whose text follows as a
 * length-prefixed string.
 */
public final class CompactLengthCodec extends RateLimiter {

	/**
	 * Bytes of the length header in front of each packet
	 */
	public final int headerSize = 4;

	/**
	 * The length that marks an error frame
	 */
	private static final int ERROR_MARK = -1;

	public CompactLengthCodec() {
		super(32768, 1024 * 1024 + 4);
	}

	/**
	 * Puts the length header in front of the buffer's bytes.
	 */
	@Override
	public RingBuffer prepare(RingBuffer minimum) throws MessageLengthException {
		final int length = minimum.length();
		if (length > maxSize - headerSize) {
			throw new MessageLengthException(this, "CompactLengthCodec", length);
		}
		minimum.prependInt(length);
		return minimum;
	}

	/**
	 * Takes the next whole packet off the input, without its header. Returns null while the
	 * packet is not complete; {@link #count} then holds the bytes the packet needs in all.
	 */
	@Override
	public ByteSink convert(ByteSink oldSink) throws LocatedException {
		final RingBuffer in = (RingBuffer) oldSink;
		if (in.length() < headerSize) {
			return null;
		}
		final int size = in.readIntAt(0);
		if (size < 0) {
			// An error frame: the mark, then the text with its own length.
			if (in.length() < headerSize + 4) {
				count = headerSize + 4;
				return null;
			}
			final int textLength = in.readIntAt(headerSize);
			if (in.length() < headerSize + 4 + textLength) {
				count = headerSize + 4 + textLength;
				return null;
			}
			in.skip(headerSize);
			throw new SourceException(this, in.readPrefixedString());
		}
		if (in.length() < headerSize + size) {
			count = headerSize + size;
			return null;
		}
		in.skip(headerSize);
		// An empty packet gets a buffer of its own, since an empty view is no RingBuffer.
		final RingBuffer packet = size == 0 ? new RingBuffer(0) : in.head(size);
		in.skip(size);
		// A packet with more input behind it is copied, since the input buffer is reused for the
		// bytes that follow; the last one is handed over as a view.
		return in.isEmpty() ? packet : packet.copyWithSpace(0);
	}

	/**
	 * Appends an error frame carrying the status text.
	 */
	@Override
	public boolean emit(RingBuffer output, String status) {
		output.writeInt(ERROR_MARK);
		output.writeString(status);
		return true;
	}

	/**
	 * Appends the length header for a packet of len bytes.
	 */
	@Override
	public boolean canAccept(RingBuffer src, int len) throws MessageLengthException {
		if (len > maxSize - headerSize) {
			throw new MessageLengthException(this, "CompactLengthCodec", len);
		}
		src.writeInt(len);
		return true;
	}
}
