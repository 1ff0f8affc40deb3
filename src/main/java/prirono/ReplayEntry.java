package prirono;

/**
 * A replayed value: the lowest and highest positions seen in a slot since the last entry, and the
 * position now, with the options of the value it reports.
 */
public final class ReplayEntry {
	final int options;
	final long min;
	final long max;
	final long position;

	ReplayEntry(int options, long min, long max, long position) {
		this.options = options;
		this.min = min;
		this.max = max;
		this.position = position;
	}
}
