package prirono;

import prirono.util.ArrayUtils;
import prirono.util.StringFormat;

/**
 * Immutable dotted path whose segments are always interned, because append is the only way to add
 * one.
 */
public final class DottedName {
	public static final DottedName EMPTY = new DottedName(new String[0]);

	public final String[] segments;
	private String cachedString;
	final int hash;

	public boolean equals(final Object obj) {
		if (obj instanceof DottedName) {
			final DottedName other = (DottedName) obj;
			// The cached hash check is a cheap early exit; segments are then compared by
			// reference, which is valid for interned strings.
			if (other.hash != this.hash) {
				return false;
			}
			final String[] other_segments = other.segments;
			if (other_segments.length != this.segments.length) {
				return false;
			}
			for (int i = 0; i < other_segments.length; i++) {
				if (other_segments[i] != this.segments[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public DottedName append(final String part) {
		final String[] newSegments = new String[this.segments.length + 1];
		System.arraycopy(this.segments, 0, newSegments, 0, this.segments.length);
		newSegments[this.segments.length] = part.intern();
		return new DottedName(newSegments);
	}

	public String join(final char c) {
		return StringFormat.join(this.segments, c);
	}

	public String toString() {
		// The joined form is built once, on first use.
		if (this.cachedString == null) {
			this.cachedString = join('.');
		}
		return this.cachedString;
	}

	private DottedName(final String[] segments) {
		this.cachedString = null;
		this.segments = segments;
		this.hash = ArrayUtils.arrayHash(segments);
	}

	public int hashCode() {
		return this.hash;
	}
}
