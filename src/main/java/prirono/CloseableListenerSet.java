package prirono;

import prirono.collections.util.ListIteratorView;
import prirono.collections.util.ObjectSet;

/** Keeps a collection of {@link prirono.Task} that are run when the set is closed. */

public final class CloseableListenerSet {

	private ObjectSet listeners = new ObjectSet();

	private boolean closed = false;

	private final Monitor lock = Monitor.monitorOf(this);

	/** Adds a listener to be called when closed.
	 *
	 * @param listener
	 * @return true if the listener was added, false if the set is already closed. */

	public boolean addListener(final Task listener) {
		synchronized (lock) {
			if (closed) {
				return false;
			}
			listeners.add(listener);
			return true;
		}
	}

	/** Adds a listener to be called when closed. Calls the listener if the set is already closed.
	 *
	 * @param listener
	 * @return true if the listener was added, in contrast to calling {@link prirono.Task#dispose}. */

	public boolean attachListener(final Task listener) {
		synchronized (lock) {
			if (!closed) {
				listeners.add(listener);
				return true;
			}
		}
		// Once closed, the listener runs at once on the calling thread, outside the lock.
		listener.dispose();
		return false;
	}

	/** Closes and runs all listeners. Subsequent calls to close will have no affect
	 *
	 * @return true if called for the first time. */

	public boolean close() {
		// Only the first call gets past here. After that no add touches listeners, so they are
		// iterated without the lock and may call back into this set.
		synchronized (lock) {
			if (closed) {
				return false;
			}
			closed = true;
		}
		// we have closed. The listeners can be iterated safely now
		for (ListIteratorView it = listeners.iterator4(); it.hasNext();) {
			Task listener = (Task) it.next();
			listener.dispose();
		}
		// Later adds see closed first and never reach the null set.
		listeners = null;
		return true;
	}

}
