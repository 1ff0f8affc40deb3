/*
 * Keeps elements in an array of RingDeque slots plus one running count of all elements across the
 * slots. put adds to the slot at the given index and raises the count. pop and firstKey scan from
 * slot 0 upward and serve the first non-empty slot, so lower indices are always served first and
 * each slot keeps its own insertion order. isEmpty and size read only the count, so it must stay
 * in step with the deques.
 */
package prirono.util;

import prirono.CipherException;
import prirono.Preconditions;
import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;

/**
 * BoundedPool - a collection with a fixed number of slots, holding multiple elements per slot.
 * Elements are taken from the lowest non-empty slot first.
 */
public final class BoundedPool implements BaseCollection {

	/**
	 * Total element count across all slots. pop decrements it before searching, and a scan that
	 * finds every slot empty while the count said otherwise is reported through
	 * checkArgumentMessage.
	 */
	private int count;
	private final RingDeque[] slots;

	@Override
	public Object firstKey() {
		if (!this.isEmpty()) {
			for (int j = 0; j < this.slots.length; ++j) {
				RingDeque d = this.slots[j];
				if (!d.isEmpty()) {
					return d.firstKey();
				}
			}

			Preconditions.checkArgumentMessage(false, "{%]nto" + this.count);
			return null;
		}
		else {
			return null;
		}
	}

	@Override
	public boolean containsKey(Object se) {
		boolean ret = false;

		for (int j = 0; j < this.slots.length; ++j) {
			if (this.slots[j].containsKey(se)) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	public Object pop() {
		if (!this.isEmpty()) {
			--this.count;

			for (int r = 0; r < this.slots.length; ++r) {
				RingDeque j = this.slots[r];
				if (!j.isEmpty()) {
					return j.removeFirst();
				}
			}

			Preconditions.checkArgumentMessage(false, "{%]nto" + this.count);
			return null;
		}
		else {
			return null;
		}
	}

	@Override
	public int copyKeys(Object[] dst) {
		return this.copyInto(dst, 0);
	}

	public BoundedPool(int capacity) {
		// A negative capacity gives zero slots, so no index passes the range check in put.
		this.slots = new RingDeque[Math.max(0, capacity)];
		for (int j = 0; j < this.slots.length; ++j)
			this.slots[j] = new RingDeque(0);

	}

	@Override
	public boolean isEmpty() {
		return this.count == 0;
	}

	public void put(int index, Object value) {
		if (index < 0 || index >= this.slots.length)
			Preconditions.checkArgumentMessage(false, "{%]Nob" + index);
		this.slots[index].add(value);
		++this.count;
	}

	@Override
	public Object[] toArray() {
		Object[] dst = new Object[this.count];
		copyInto(dst, 0);
		return dst;
	}

	@Override
	public CollectionCursor iterator() {
		throw new CipherException();
	}

	/**
	 * Copies slot 0 first, then slot 1 and so on, advancing dstPos by each deque's copied count.
	 * It returns the pool's total count rather than the final dstPos.
	 */
	public int copyInto(Object[] dst, int dstPos) {
		for (int j = 0; j < this.slots.length; ++j) {
			dstPos += this.slots[j].copyTo(dst, dstPos);
		}

		return this.count;
	}

	@Override
	public int size() {
		return this.count;
	}
}
