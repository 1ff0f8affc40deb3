/*
 * Static clock and error-report helpers. monotonicMillis adds a correction offset to the time from
 * the ClientLog settings and, under one lock, keeps each result at or above the previous one,
 * undoing 32-bit wraps; jumps are logged outside the lock. currentTime and time return that value,
 * while wallClockMillis is the plain system clock.
 */
package prirono;

import prirono.sysinfo.SystemInfo;
import prirono.client.ClientLog;
import prirono.util.DurationFormat;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;

public final class SystemClock3 {

	public static void writeThrowable(TextAppender sb, Throwable t) {
		SystemInfo.report(sb, t);
	    LogHeaderWriter.writeMapHeader(sb);

	}
		
	public static String describeThrowable(Throwable t) {
		TextAppender sb = new TextBuffer();
		writeThrowable(sb, t);
		return sb.toString();
	}
	
	public static long currentTime() {
		return monotonicMillis();
	}
	
	// elapsed timer plus an offset, adjusted so that the returned time never goes backwards
	public static long monotonicMillis() {
		final long real;
		long elapsed;
		long gap;
		int severity = 0;
		synchronized(clockLock) {
			real = ClientLog.getSettings().getStartTime();
			elapsed = real+elapsedOffset;
			gap = elapsed-base;
			adjust: {
				if (gap >= 0) {
					if (gap > 3600000L) severity = 15;
				} else if (base == 4611686018427387904L) {
					// first call
					elapsedOffset = 1-elapsed;
					elapsed = 1;
					gap = 0;
				} else {
					// jumped back by 2^32 within the last day: the timer wrapped at 32 bits
					if (gap > -4294967296L && gap < -4208567296L) {
						long start = base-elapsedOffset;
						if (real == (int)real && start == (int)start || real>>>32 == 0 && start>>>32 == 0) {
							// Example: a previous raw reading of 4294967000 and a new one of 200
							// give a gap of -4294966800; adding 2^32 turns it into +496.
							elapsedOffset += 4294967296L;
							gap += 4294967296L;
							elapsed += 4294967296L;
							if (gap > 3600000L) severity = 15;
							break adjust;
						}
					}
					// Severity is chosen once per previous value: 15 for a step back of at most 2
					// ms, 5 at most once an hour, 12 otherwise.
					if (lastAdjust != base) {
						if (gap >= -2) {
							severity = 15;
						} else if (base > nextWarn) {
							severity = 5;
							nextWarn = base + 3600000L;
						} else {
							severity = 12;
						}
						lastAdjust = base;
					}
					if (gap >= -100) {
						// smooth
						elapsed = base;
					} else if (gap >= -1000) { // sub second granularity
						// Between 100 and 1000 ms back, a whole second is added to the offset: a
						// gap of -300 returns base + 700.
						elapsedOffset += 1000;
						elapsed += 1000;
					} else { // move window.
						// Larger jumps back shift the offset by the gap, so this and later
						// readings continue from the previous result.
						elapsedOffset -= gap;
						elapsed = base;
					}
				}
			}
			base = elapsed;
		}
		if (severity != 0) Log2.log(ClientLog.getSettings().getHostName()+"{%]e0N"+real + "{%]s9E" + DurationFormat.detailedString(gap), severity|0x1000, "{%]+Dm");
		return elapsed;
	}

	public static long wallClockMillis() {
		return System.currentTimeMillis();
	}
	
	public static void exit(final int t) {
		System.exit(t);
	}
	
	public static final long requirePositive(long t) {
		if (t <= 0) Preconditions.checkStateMessage(false, "{%]Ngi");
		return t;
	}
	
	public static long time() {
		return SystemClock3.currentTime();
	}
	private static long elapsedOffset = 0L;
	private static long base = 4611686018427387904L; // no time returned yet
	private static long lastAdjust = 0L;
	private static long nextWarn = 0L;
	static private final Monitor clockLock = Monitor.monitorOf("{%]w4Q");
	public static boolean enabled = true;
}
