/*
 * Immutable log record that turns null strings into empty text and serializes itself as a
 * length-prefixed binary record of kind 3. The time source decides whether its timestamp is
 * absolute or an offset from a base given at encoding time.
 */
package prirono;

import prirono.util.DynamicByteBuffer;

public final class LogEntry implements LogRecordPacket
{
	public Throwable cause;
	public String    cachedMessage;
	private final long timestamp;
	private final boolean absoluteTime;
	public final long timeMillis;
	public final String source;
	public final String target;
	public final Object payload;
	public final String tag;
	public final String detail;
	public final int level;
	public final String category;
	
	public LogEntry(final TimeSource2 timeSource, final long millis, final String source, final String target, final Object payload, final String tag, final String detail, final int level, final String category) {
		super();
		this.cause = null;
		this.cachedMessage = null;
		// Whether this stamp is absolute or relative is fixed at construction; resolveTimestamp
		// applies the difference.
		this.timestamp = timeSource.currentTime();
		this.absoluteTime = timeSource.isReady4();
		this.timeMillis = millis;
		this.source = nullToEmpty(source);
		this.target = nullToEmpty(target);
		// A null payload is stored as the text "(null)"; a Throwable payload also becomes the
		// cause.
		this.payload = payload == null ? "(null)" : payload;
		this.tag = nullToEmpty(tag);
		this.detail = nullToEmpty(detail);
		this.level = level;
		this.category = category;
		if (payload instanceof Throwable) {
			this.cause = (Throwable) payload;
		}
	}
	
	public String formatCause() {
		// Order of precedence: cachedMessage, then a Throwable payload, then cause, else empty
		// text.
		return (this.cachedMessage != null) ? this.cachedMessage : ((this.payload instanceof Throwable) ? SystemClock3.describeThrowable((Throwable) this.payload) : ((this.cause != null) ? SystemClock3.describeThrowable(this.cause) : ""));
	}
	
	@Override
	public int encodeTo(final DynamicByteBuffer buffer, final long timestamp) {
		int bytesWritten = 0;
		bytesWritten += buffer.writeShort(3);
		bytesWritten += buffer.writeInt(0);
		// Position of the length field just written, patched once the size is known
		final int payloadStart = buffer.writeCount() - 4;
		bytesWritten += buffer.writeLong(this.timeMillis);
		bytesWritten += buffer.writeInt(this.level);
		bytesWritten += buffer.writeLong(this.resolveTimestamp(timestamp));
		bytesWritten += buffer.writeUtf(this.tag);
		bytesWritten += buffer.writeUtf(this.source);
		bytesWritten += buffer.writeUtf(this.target);
		bytesWritten += buffer.writeUtf(this.payload.toString());
		bytesWritten += buffer.writeUtf(this.detail);
		bytesWritten += buffer.writeUtf(this.formatCause());
		// The patched value is the total returned by every write, so it also counts the kind and
		// the length field itself.
		buffer.putInt(payloadStart, bytesWritten);
		return bytesWritten;
	}
	
	@Override
	public short getKind() {
		return 3;
	}
	
	@Override
	public int getCode() {
		return this.level;
	}
	
	public long resolveTimestamp(final long base) {
		// Example: a relative stamp of 5 with base 1000 resolves to 1005; an absolute stamp
		// ignores the base.
		return this.absoluteTime ? this.timestamp : (this.timestamp + base);
	}
	
	@Override
	public String toString() {
		return "Entry=" + this.timeMillis + "," + LogUtil.levelName(this.level) + "," + this.source + "," + this.target + "," + this.tag + "," + this.detail + "," + this.payload + "\n" + this.formatCause();
	}
	
	private static String nullToEmpty(final String s) {
		return (s == null) ? "" : s;
	}
}
