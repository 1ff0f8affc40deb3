/*
 * Adapts a subclass's raw I/O (doRead, doWrite, closeOutbound) to ChannelHandler: write and
 * read(ByteReader) send bytes out through doWrite, while read(RingBuffer) and readLimited fill a
 * buffer through doRead. Each IOException is logged and sets state 40102, and the call still
 * reports the bytes moved before the failure.
 */
package prirono;

import java.io.IOException;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public abstract class ReadableStage extends SequentialTaskRunner implements
		ChannelHandler {

	protected abstract int doRead(RingBuffer buffer, int max) throws IOException;

	protected abstract int doWrite(ByteReader source) throws IOException;

	protected abstract void closeOutbound() throws IOException;

	@Override
	public final int write(final byte[] data, final int offset, final int length) {
		return read((ByteReader) new RingBuffer(data, offset, length));
	}

	@Override
	public final int readInto(final ByteReader source, final int max) {
		// With more than max bytes, doWrite sees only a head view; e.g. 100 bytes, max 40, 30
		// written: 30 are skipped from the source and 30 returned.
		if (source.length() <= max) {
			return read(source);
		}
		final int written = read(source.head(max));
		source.skip((long) written);
		return written;
	}

	@Override
	public final int read(final ByteReader source) {
		// While isInProgress() is true nothing is written and 0 is returned; readLimited returns
		// -1 in the same state.
		if (isInProgress()) {
			return 0;
		} else {
			final int before = source.length();
			try {
				return doWrite(source);
			} catch (IOException ex) {
				logIoError(ex);
				return before - source.length();
			}
		}
	}

	protected final void logIoError(final IOException ex) {
		Log2.log(ex, "{%]JLY" + this + "{%]CuO", 15, "{%]ZSx");
		applyState(40102);
	}

	@Override
	public final int read(final RingBuffer buffer) {
		return readLimited(buffer, Integer.MAX_VALUE);
	}

	@Override
	public final int readLimited(final RingBuffer buffer, final int max) {
		int count;
		if (isInProgress()) {
			count = -1;
		} else {
			final int before = buffer.length();
			try {
				count = doRead(buffer, max);
			} catch (IOException ex) {
				logIoError(ex);
				count = buffer.length() - before;
			}
		}
		return count;
	}

	@Override
	public final void prepare() {
		try {
			closeOutbound();
		} catch (IOException ex) {
			logIoError(ex);
		}
		// The write handler is cleared even if closing the outbound side failed.
		clearWriteHandler((Reloadable) null);
	}

	@Override
	public boolean isReady2() {
		return false;
	}

	@Override
	public boolean accept(final Program program, final RingBuffer buffer,
			final Connector4 handler) {
		Log2.log((Object) ("{%]RCl" + this + "{%]dzd" + program), 5, "{%]ZSx");
		applyState(40025);
		return false;
	}

	public ReadableStage(final Program program) {
		super(program);
	}
}
