/*
 * Builds a shaping setting from a <shaped> element's integer attributes, each read as -1 when
 * absent. maxbitrate without prio and reserved gives a BitrateSetting, which needs exactly one of
 * blocksize or blocktime. prio, reserved and blocktime without maxbitrate and blocksize give a
 * BandwidthShaper with an optional max and id. Any other mix throws a LocatedException listing the
 * values.
 */
package prirono;

import prirono.util.xml.AbstractXmlNode;

/**
 * Shaping setting read from a {@code <shaped>} element, either by bitrate or by priority and
 * reserved bandwidth.
 */
public abstract class ShapingConfig {

	public static ShapingConfig parseShaping(AbstractXmlNode node) throws prirono.util.LocatedException {
		final ShapingConfig answer;
		final int maxBitrate = prirono.util.XmlValues.getInt(node, "maxbitrate", -1);
		final int blockSize = prirono.util.XmlValues.getInt(node, "blocksize", -1);
		final int blockTime = prirono.util.XmlValues.getInt(node, "blocktime", -1);
		final int prio = prirono.util.XmlValues.getInt(node, "prio", -1);
		final int reserved = prirono.util.XmlValues.getInt(node, "reserved", -1);
		if (maxBitrate != -1 && prio == -1 && reserved == -1) {
			final int minimumKBs;
			// The bitrate becomes whole units of 8000: 20000 gives 2 and logs the leftover, and 1
			// to 7999 is raised to 1.
			if (maxBitrate > 0 && maxBitrate < 8000) {
				Log2.log((Object) "maxbitrate{%]1lV", 15, "{%]bww");
				minimumKBs = 1;
			} else {
				minimumKBs = maxBitrate / 8000;
				if (maxBitrate % 8000 != 0)
					Log2.log((Object) "maxbitrate{%]o/X", 15, "{%]bww");
			}
			if (blockSize != -1 && blockTime == -1) {
				// The division rounds up; for example, blockSize 5 with minimumKBs 2 gives 3.
				final int blockKBs = (blockSize + (minimumKBs - 1)) / minimumKBs;
				answer = new BitrateSetting(minimumKBs, blockSize, blockKBs, true);
			} else if (blockSize == -1 && blockTime != -1) {
				answer = new BitrateSetting(minimumKBs, minimumKBs * blockTime, blockTime, false);
			} else {
				throw new prirono.util.LocatedException(node, "Invalid <shaped> specification: "
					+ minimumKBs + ", " + blockSize + ", " + blockTime + ", " + prio + ", " + reserved);
			}
		} else if (maxBitrate == -1 && blockSize == -1 && prio != -1 && reserved != -1
			&& blockTime != -1) {
			final int maximum = prirono.util.XmlValues.getInt(node, "max", Integer.MAX_VALUE);
			final String id = node.getAttribute("id", (String)null);
			answer = new BandwidthShaper(prio, reserved, maximum, blockTime, id);
		} else {
			throw new prirono.util.LocatedException(node, "Invalid <shaped> specification: "
				+ maxBitrate + ", " + blockSize + ", " + blockTime + ", " + prio + ", " + reserved);
		}
		return answer;
	}

	public abstract Metrics createState(LifecycleHandle peer);

	public abstract void apply(prirono.collections.util.MapTable values);

}
