package prirono.util;

import prirono.collections.util.ObjectSet;

/**
 * IdPool - hands out non-negative integer IDs that are not in use, reusing freed ones.
 * The range of IDs grows by half when more than two thirds of it are in use.
 */
public final class IdPool {

	private final ObjectSet used = new ObjectSet();
	private int capacity = 4;
	private int next = 0;  // where to start looking for an ID

	/**
	 * Grows by half when more than two thirds of the range is used, for example from 4 to 6 once
	 * all four are used. Otherwise the scan wraps to 0, where a free ID must exist.
	 */
	public int allocate() {
		while (true) {
			if (this.next == this.capacity) {
				if (this.used.size() * 3 / 2 > this.capacity) {
					this.capacity = this.capacity * 3 / 2;
				}
				else
					this.next = 0;
			}
			if (!this.used.containsKey(this.next)) {
				this.used.add(this.next);
				return this.next++;
			}
			++this.next;
		}
	}

	/**
	 * Removes id from the used set; returns true only if it was there.
	 */
	public boolean releaseId(int id) {
		return this.used.removeKey(id);
	}

	public String describe() {
		return "{%]I5N" + this.capacity + "{%]wOV" + this.next + "{%]7oZ" + this.used.size();
	}

	public int getCapacity() {
		return this.capacity;
	}
}
