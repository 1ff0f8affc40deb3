/*
 * Converts a bit rate and a duration in milliseconds into a byte count, with a variant capped to
 * the int range.
 */
package prirono;

public final class BitRate
{
	public static long bitsToBytes(final long bitRate, final long durationMillis)
	{
		// Dividing by 8000 folds in both 8 bits per byte and 1000 ms per second: 16000 bit/s over
		// 500 ms gives 16000*500/8000 = 1000 bytes.
		return (bitRate * durationMillis) / 8000;
	}

	public static int bitsToIntBytes(final long bitRate, final long durationMillis)
	{
		return (int)Math.min(Integer.MAX_VALUE, bitsToBytes(bitRate, durationMillis));
	}
}
