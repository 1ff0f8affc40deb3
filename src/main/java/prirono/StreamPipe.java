/*
 * One channel of a SplitStreamSession. It queues outgoing frames of types 'D', 'A' or 'a', 'P',
 * 'O', 'S' and 'C', and onReadyToRead decodes incoming frames and hands each type to a handler
 * that updates the owning session. Ints for the peer gather in scratchBuffer until a flush or 4000
 * bytes turn them into one frame; output the channel cannot take at once resumes from reload(),
 * and run() removes the pipe from the session's pipe array.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.ByteSink;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

/**
 * Frames messages over a ChannelHandler. Each frame is a length header, a one-byte type, then that
 * many payload bytes. Outgoing frames queue in outBuffer until the channel takes them.
 */
public final class StreamPipe implements Reloadable, Stoppable, Runnable {

	final SplitStreamSession owner;
	final SourceSlot peer;
	final int channelId;
	final ChannelHandler stream;

	private final RingBuffer outBuffer;
	private final RingBuffer inBuffer;
	private final RingBuffer scratchBuffer;

	/**
	 * -1 means no header has been parsed yet; otherwise the payload length of the frame being
	 * assembled.
	 */
	private int pendingLength = -1;
	private int pendingType = -1;

	/**
	 * Last limit announced in an 'A' frame; its large start value keeps ordinary non-negative
	 * limits from triggering one.
	 */
	private int lastTime = 2147479552;

	StreamPipe(final SplitStreamSession session, final SourceSlot handler, final int id,
			final RingBuffer input, final ChannelHandler channel) {
		owner = session;
		peer = handler;
		channelId = id;
		stream = channel;
		outBuffer = new RingBuffer(4100);
		inBuffer = (input == null) ? new RingBuffer(4100) : input;
		scratchBuffer = new RingBuffer();
		// run() is handed to the channel; it requires stream.isInProgress() to be true when it
		// runs and removes this pipe from the session.
		channel.submit((Runnable) this);
	}

	boolean flushPending = false;
	void sendData(final int key, final int sequence, final byte[] dataIn,
			final int startIndex, final int length) {
		// Buffered ints and any due limit update go out ahead of the data frame; this is also
		// tried whenever lastSeq is 0.
		if (!scratchBuffer.isEmpty() || lastSeq == 0) {
			fillInput(false);
		}
		writeHeader(length + 8, 'D');
		outBuffer.writeInt(key);
		outBuffer.writeInt(sequence);
		outBuffer.writeBytes(dataIn, startIndex, length);
		flushOutput();
	}

	private boolean flushOutput() {
		// Stops once the buffer drains or the channel takes nothing; leftovers resume via reload()
		// once the write handler is set.
		while (!outBuffer.isEmpty() && stream.read((ByteReader) outBuffer) > 0) {
		}
		final boolean b = outBuffer.isEmpty();
		if (!b) {
			if (stream.isInProgress()) {
				stream.setWriteHandler((Reloadable) this);
			}
		}
		return b;
	}

	int lastSeq = -1;

	void fail(final String message) {
		if (stream.isInProgress()) {
			Log2.log((Object) (this + "{%]UNR" + message), 15, "{%]9hh");
			if (!outBuffer.isEmpty()) {
				stream.read((ByteReader) outBuffer);
			}
			stream.close();
		}
	}

	@Override
	public void run() {
		Preconditions.checkArgument(stream.isInProgress());
		if (listener != null) {
			listener.onClosed(ProxyError.create(stream.getStateCode(), "pipe"));
		}
		// Copy-on-write removal: e.g. [p0, p1, p2] without p1 becomes a new [p0, p2]; the last
		// pipe leaving gives an empty array and a refresh request.
		final StreamPipe[] w = owner.sessions;
		for (int i = 0; i < w.length; ++i) {
			if (w[i] == this) {
				owner.sessions = new StreamPipe[w.length - 1];
				if (w.length == 1) {
					owner.requestRefresh();
				} else {
					System.arraycopy(w, 0, owner.sessions, 0, i);
					System.arraycopy(w, i + 1, owner.sessions, i,
							w.length - (i + 1));
				}
				break;
			}
		}
	}

	private boolean fillInput(final boolean force) {
		// Returns whether a frame was queued. An 'A' frame with the limit and buffered ints goes
		// out once the limit is more than 64 past the last one sent; otherwise an 'a' frame
		// carries the ints, except when force is true, which leaves them buffered.
		final int limit = owner.getLimit2();
		if (limit - lastTime > 64) {
			writeHeader(scratchBuffer.length() + 4, 'A');
			outBuffer.writeInt(lastTime = limit);
		} else {
			if (force || scratchBuffer.isEmpty()) {
				return false;
			}
			writeHeader(scratchBuffer.length(), 'a');
		}
		outBuffer.appendFrom(scratchBuffer);
		scratchBuffer.clear();
		lastActivity = owner.timer.nowMillis();
		return true;
	}

	// Lengths below 128 take one byte with the high bit set, others two bytes.
	private void writeHeader(final int length, final char type) {
		// Lengths must be 0 to 32767; e.g. 5 is sent as 0x85, and 300 is read back from 0x01 0x2C.
		if (length < 0 || length != (short) length) {
			Preconditions.checkArgumentMessage(false, "{%]XFk" + length);
		}
		if (length < 128) {
			outBuffer.writeByte(length | 128);
		} else {
			outBuffer.writeShort(length);
		}
		outBuffer.writeByte(type);
	}

	private String describeType() {
		return (pendingType >= 65 && pendingType < 122) ? ("\'"
				+ (char) pendingType + "\'") : Integer.toString(pendingType & 0xFF);
	}

	boolean isEmpty() {
		return outBuffer.isEmpty();
	}

	/**
	 * The position the peer asked for goes out as a ping on this pipe, unless the pipe has already
	 * seen that position.
	 */
	void offerSeq(final int sequence) {
		if (sequence != lastSeq) {
			sendPing(sequence);
		}
	}

	/**
	 * An inactive pipe stops reading; it is kept, so it can be made active again.
	 */
	void setActive(final boolean active) {
		if (active) {
			stream.setReadHandler((Stoppable) this);
		} else {
			stream.clearReadHandler((Stoppable) this);
		}
	}

	@Override
	public void onReadyToRead() {
		try {

			readLoop: while (true) {
				if (pendingLength < 0) {
					// Two bytes cover either header form, so the header is parsed only once both
					// are available.
					if (inBuffer.length() < 2) {
						final int read = stream.readLimited(inBuffer, 4013);
						ack(read);
						if (inBuffer.length() < 2) {
							if (read < 0) {
								fail("{%]6pZ");
							}
							return;
						}
					}
					final byte lead = inBuffer.readByte();
					// A negative lead byte is the one-byte form, e.g. 0x85 gives 5; otherwise it
					// is the high byte of a two-byte length.
					if (lead < 0) {
						pendingLength = (lead & 127);
					}
					else {
						pendingLength = ((lead << 8) | inBuffer.read());
					}
				}
				
				int read;
				do {
					// The payload plus its type byte must be fully buffered before any handler
					// sees it.
					if (inBuffer.length() >= pendingLength + 1) {
						// While the session reports isInProgress(), reading stops with the frame
						// left buffered and pendingLength kept, so a later call resumes it.
						if(owner.isInProgress()) {
							stream.clearReadHandler((Stoppable)this);
							
							return;
						}

						pendingType = inBuffer.read();
						final ByteSink payload = inBuffer.prefix(pendingLength);

						switch (pendingType) {
						case 65:
						case 97:
							handleData(payload);
							break;
						case 67:
							handleStart((ByteSequence) payload);
							break;
						case 79:
							handleUpdate(payload);
							break;
						case 83:
							handleSetting(payload);
							break;
						case 80:
							handlePing(payload);
							break;
						case 68:
							handleHello(payload);
							break;
						default:
							fail("{%]EPl" + pendingType);
							return;
						}
						
						inBuffer.skip((long) pendingLength);
						pendingLength = -1;
						pendingType = -1;
						continue readLoop;
					}
					// Asks for room for this frame plus a following two-byte header, or up to the
					// buffer's capacity if that is larger.
					read = stream.readLimited(inBuffer, Math.max(pendingLength + 3, inBuffer.capacity()) - inBuffer.length());
					ack(read);
				}
				while (read > 0);

				// A read of 0 just waits for the next readiness; only a negative count fails the
				// pipe.
				if (read < 0) {
					fail("{%]6pZ");
				}
				return;
			}
		} catch (final EndOfInputException e) {
			fail("{%]7eo" + describeType() + "{%]+hr" + pendingLength
					+ "{%]URz");
		}

	}

	long bytesIn;
	long lastActivity;

	private void handleUpdate(final ByteReader reader) throws EndOfInputException {
		// 'O' frame: a key int plus an optional value byte, 0 when absent, matching what
		// sendIndexed writes.
		if (isConnected()) {
			final int key = reader.readInt();
			final int value = reader.isEmpty() ? 0 : reader.read();
			owner.pipeline.requestSegment(key, value);
		}
	}

	private void handlePing(final ByteReader reader) throws EndOfInputException {
		flushPending = false;
		if (isConnected()) {
			owner.rebalance(reader.readInt(), this);
		}
	}

	// Prepends the two ints and the 'D' header to the payload already in the buffer.
	static void writeFrameStart(final RingBuffer buffer) {
		buffer.prependInt(0);
		buffer.prependInt(2147479552);
		// b is taken before the type byte is added, so the length counts only the 8 int bytes and
		// the payload; the two-byte form decodes correctly for any b up to 32767.
		final int b = buffer.length();
		buffer.prependByte(68);
		buffer.prependShort(b);
	}

	private boolean isAllowed() {
		boolean b;
		if (owner.isClientSide()) {
			fail("{%]GUM" + (char) pendingType + "{%]z1y");
			b = false;
		} else {
			b = true;
		}
		return b;
	}

	private boolean isConnected() {
		boolean b;
		if (!owner.started) {
			fail("{%]GUM" + (char) pendingType + "{%]ih1");
			b = false;
		} else {
			b = true;
		}
		return b;
	}

	private void handleStart(final ByteSequence sequence) {
		if (isConnected()) {
			flushPending = true;
			if (listener == null) {
				fail("{%]rTz");
			}
		}
	}

	private void handleHello(final ByteReader reader) throws EndOfInputException {
		flushPending = false;
		final int helloId = reader.readInt();
		final int position = reader.readInt();
		// No started check here, unlike other handlers; recording lastSeq makes offerSeq skip
		// resending this position.
		owner.storeBlock(helloId, reader);
		owner.rebalance(position, this);
		lastSeq = position;
	}

	void sendClose() {
		writeHeader(0, 'C');
		flushOutput();
	}

	void sendIndexed(final int key, final int value) {
		if (value == 0) {
			writeHeader(4, 'O');
			outBuffer.writeInt(key);
		} else {
			writeHeader(5, 'O');
			outBuffer.writeInt(key);
			outBuffer.writeByte(value);
		}
		flushOutput();
	}

	void sendBytes(final int id, final byte[] data) {
		writeHeader(data.length + 2, 'S');
		outBuffer.writeShort(id);
		outBuffer.writeBytes(data);
		flushOutput();
	}

	void sendPing(final int position) {
		if (!scratchBuffer.isEmpty()) {
			fillInput(false);
		}
		writeHeader(4, 'P');
		outBuffer.writeInt(position);
		flushOutput();
	}

	void flush(final boolean flag) {
		if (fillInput(flag)) {
			flushOutput();
		}
	}

	Clock gotRate = null;
	Clock gotBytes = null;

	private void ack(final int count) {
		// Only gotRate is checked, so gotBytes must be set whenever gotRate is.
		if (gotRate == null || count <= 0) {
			return;
		}
		gotRate.moveBy(count);
		gotBytes.moveBy(count);
	}

	DownloadTask listener;

	void start() {
		if (!flushOutput()) {
			stream.setWriteHandler((Reloadable) this);
		}
		onReadyToRead();
		stream.setReadHandler((Stoppable) this);
	}

	@Override
	public void reload() {
		if (flushOutput()) {
			stream.clearWriteHandler((Reloadable) this);
			if (listener != null) {
				listener.onWritable();
			}
		}
	}

	private void handleData(final ByteReader reader) throws EndOfInputException {
		// 'A' frames begin with a window int; an 'A' frame holding only that int ends here, even
		// before the session starts.
		if (pendingType == 65) {
			owner.updateWindow(reader.readInt(), this);
			if (reader.isEmpty()) {
				return;
			}
		}
		if (!isConnected()) {
			return;
		}
		// Each remaining int answers the pending callback stored under it; ints with no entry are
		// ignored.
		while (!reader.isEmpty()) {
			final Integer v = new Integer(reader.readInt());
			final Object obj = owner.pipeline.pending4.remove(v);
			if (obj != null) {
				((IntegerCallback) obj).onResponse(v);
			}
		}
	}

	void bufferInt(final int value) {
		scratchBuffer.writeInt(value);
		// Batches become a frame at 4000 bytes (1000 ints), well inside the length limit; this
		// call only queues the frame, it does not write it.
		if (scratchBuffer.length() >= 4000) {
			fillInput(false);
		}
	}

	private void handleSetting(final ByteReader reader) {
		// 'S' is accepted once, before the session starts; its whole payload becomes the pipeline
		// nonce and starts the session.
		if (owner.started) {
			fail("{%]LB2");
		} else if (isAllowed()) {
			owner.pipeline.nonce = reader.toByteArray();
			owner.onStart3();
		}
	}

	@Override
	public String toString() {
		return "{%]fVe"
				+ channelId
				+ peer.source.key
				+ "{%]ZBj"
				+ stream
				+ "{%]ZBl";
	}
}
