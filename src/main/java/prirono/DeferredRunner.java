/*
 * Collects runnables in an ordered set until run is called, then runs them and switches to running
 * later tasks at once. A null tasks field marks that switch and is what isDone reports. submit
 * puts a task at the front and enqueue puts it at the back; remove only finds tasks stored before
 * the switch.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedHashSet;

public final class DeferredRunner implements Runnable {

	private LinkedHashSet tasks = new LinkedHashSet(4);

	public boolean submit(final Runnable runnable) {
		boolean added = false;

		if (runnable == null)
			Preconditions.checkArgumentMessage(false,"{%]HPx");

		// After the switch the task runs immediately and false is returned, because nothing was
		// stored.
		if (this.tasks == null)
			runnable.run();
		else
			added = this.tasks.addFirst(runnable);

		return added;
	}

	@Override
	public void run() {
		if (this.tasks != null) {
			if (this.tasks.isEmpty())
				this.tasks = null;
			else if (this.tasks.size() == 1) {
				final Runnable runnable = (Runnable)this.tasks.firstKey();

				// The field is cleared before any task runs, so a task that submits more work
				// during the run has it executed at once rather than added to the set being
				// drained.
				this.tasks = null;

				runnable.run();
			}
			else {
				// The cursor is taken before the field is cleared, so it still walks the stored
				// tasks in order, from front to back.
				final CollectionCursor cursor = this.tasks.iterator5();

				this.tasks = null;

				while (cursor.hasNext())
					((Runnable)cursor.next()).run();
			}
		}
	}

	public boolean isDone() {
		return this.tasks == null;
	}

	public boolean enqueue(final Runnable runnable) {
		boolean added = false;

		if (runnable == null)
			Preconditions.checkArgumentMessage(false,"{%]mxe");

		if (this.tasks == null)
			runnable.run();
		else
			added = this.tasks.addLast(runnable);

		return added;
	}

	public boolean remove(final Runnable runnable) {
		boolean removed = false;

		if (runnable == null)
			Preconditions.checkStateMessage(false,"{%]F4t");

		// After run there is nothing left to remove, so this returns false.
		return this.tasks != null ? this.tasks.removeKey(runnable) : removed;
	}
}
