package prirono;

import prirono.util.DynamicByteBuffer;

/**
 * Log control message sent as packet kind 6: a code (0 keep-alive, 1 dropped, 2 stalled, 3
 * paused, 4 closing, 6 busy loop, 8 level, 10 debug mask) and an optional text.
 */
public final class CodedMessage implements LogRecordPacket
{
	private final long timestamp;
	private final boolean absoluteTime;
	public final int code;
	public final String text;

	public CodedMessage(final TimeSource2 timeSource, final int code) {
		this(timeSource, code, "");
	}

	public CodedMessage(final TimeSource2 timeSource, final int code, final String text) {
		this.timestamp = timeSource.currentTime();
		this.absoluteTime = timeSource.isReady4();
		this.code = code;
		this.text = text == null ? "" : text;
	}

	@Override
	public int encodeTo(final DynamicByteBuffer buffer, final long timestamp) {
		int bytesWritten = 0;
		// Same layout as the other packets: kind, a length placeholder patched at the end, fields.
		bytesWritten += buffer.writeShort(6);
		bytesWritten += buffer.writeInt(0);
		final int payloadStart = buffer.writeCount() - 4;
		bytesWritten += buffer.writeLong(this.absoluteTime ? this.timestamp : this.timestamp + timestamp);
		bytesWritten += buffer.writeInt(this.code);
		bytesWritten += buffer.writeUtf(this.text);
		buffer.putInt(payloadStart, bytesWritten);
		return bytesWritten;
	}

	@Override
	public short getKind() {
		return 6;
	}

	@Override
	public int getCode() {
		return this.code;
	}

	public long getTime() {
		return this.timestamp;
	}

	@Override
	public String toString() {
		return "Coded=" + this.code + "," + this.text;
	}
}
