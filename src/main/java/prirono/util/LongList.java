/*
 * Stores longs in an array whose used prefix is marked by size; the array grows by half, to at
 * least four slots, whenever an add finds it full. compareRange and swapEntries implement
 * RangeComparer, so sort can hand this list to ArrayUtils.sortRange over indices 0 to size.
 */
package prirono.util;

import prirono.collections.util.Comparisons;

/**
 * LongList - a growable array of longs.
 */
public final class LongList implements RangeComparer {

	private int size;
	private long[] items;

	public int indexOf(long value) {
		for (int index = 0; index < this.size; ++index) {
			if (this.items[index] == value) {
				return index;
			}
		}

		return -1;
	}

	public LongList() {
		this(64);
	}

	/**
	 * Only the array length limits the index here, not size.
	 */
	public void setAt(long item, int index) {
		this.items[index] = item;
	}

	@Override
	public void swapEntries(int a, int b) {
		long temp = this.items[a];
		this.items[a] = this.items[b];
		this.items[b] = temp;
	}

	public LongList(int initialCapacity) {
		this.size = 0;
		// A capacity of 0 shares ArrayUtils.EMPTY_LONGS, and the first add then allocates four
		// slots.
		if (initialCapacity != 0)
			this.items = new long[initialCapacity];
		else
			this.items = ArrayUtils.EMPTY_LONGS;
	}

	public int getSize() {
		return this.size;
	}

	private void grow() {
		if (this.size == this.items.length) {
			// Growth example: 64 slots become 96, while a length of 0, 1 or 2 becomes 4, because
			// 3/2 of these rounds down to less than 4.
			long[] newArr = new long[Math.max(this.items.length * 3 / 2, 4)];
			System.arraycopy(this.items, 0, newArr, 0, this.size);
			this.items = newArr;
		}

	}

	public long[] toArray() {
		long[] ret = new long[this.size];
		System.arraycopy(this.items, 0, ret, 0, this.size);
		return ret;
	}

	public void add(long item) {
		this.grow();
		this.items[this.size++] = item;
	}

	public void sort() {
		ArrayUtils.sortRange(this, 0, this.size);
	}

	public long removeFirst() {
		long ret = this.items[0];
		// Shifts the remaining values left by one, which costs time in proportion to size.
		System.arraycopy(this.items, 1, this.items, 0, --this.size);
		return ret;
	}

	public long get(int index) {
		return this.items[index];
	}

	public boolean isEmpty() {
		return this.size == 0;
	}

	/**
	 * Returns the last value and shrinks size; the array slot keeps its old value.
	 */
	public long removeLast() {
		return this.items[--this.size];
	}

	@Override
	public String toString() {
		return StringFormat.longRangeToString(this.items, 0, this.size);
	}

	@Override
	public int compareRange(int aIndex, int bIndex) {
		return Comparisons.compareLong(this.items[aIndex], this.items[bIndex]);
	}
}
