package prirono;

import prirono.util.MathUtil;

public final class TimeOffset implements TimeSource {

	@Override
	public long nowMillis() {
		return SystemClock3.currentTime() + offset;
	}

	public final long offset;

	public TimeOffset() {
		// The mask clears the sign bit, so the random offset is never negative.
		this(MathUtil.randomLong()
				& 0x3ffffffffffffffL);
	}

	public TimeOffset(long offset) {
		this.offset = offset;
	}

}
