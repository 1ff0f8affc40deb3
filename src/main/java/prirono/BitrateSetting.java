package prirono;

import prirono.collections.util.MapTable;

/**
 * Shaping by bitrate: a rate in bytes per millisecond and a block given either by its size or by
 * its time.
 */
public final class BitrateSetting extends ShapingConfig {
	final int rate;
	final int blockSize;
	final int blockTime;
	/**
	 * True when the block was given by its size, false when by its time.
	 */
	final boolean bySize;

	BitrateSetting(final int rate, final int blockSize, final int blockTime, final boolean bySize) {
		this.rate = rate;
		this.blockSize = blockSize;
		this.blockTime = blockTime;
		this.bySize = bySize;
	}

	/**
	 * The state is the rate, the block size and the block time, as BandwidthShaper keeps them.
	 */
	public Metrics createState(final LifecycleHandle handle) {
		return new IntTriple(this.rate, this.blockSize, this.blockTime);
	}

	/**
	 * Writes the attributes the setting was read from: maxbitrate and either blocksize or
	 * blocktime.
	 */
	public void apply(final MapTable table) {
		table.put("maxbitrate", "" + (this.rate * 8000));
		if (this.bySize) {
			table.put("blocksize", "" + this.blockSize);
		} else {
			table.put("blocktime", "" + this.blockTime);
		}
	}

	public boolean equals(final Object o) {
		if (o instanceof BitrateSetting) {
			final BitrateSetting setting = (BitrateSetting) o;
			return this.rate == setting.rate && this.blockSize == setting.blockSize
					&& this.blockTime == setting.blockTime && this.bySize == setting.bySize;
		}
		return false;
	}

	public int hashCode() {
		return this.rate + (this.blockSize << 1) + (this.blockTime << 2) + (this.bySize ? 1 : 0);
	}
}
