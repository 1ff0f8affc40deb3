package prirono;

/**
 * Records the name, starts the task at index with it, then reschedules the owner. The index must
 * lie inside the tasks array.
 */
class KeepAliveStartTask implements Runnable {

	@Override
	public void run() {
		KeepAliveManager.getStats(owner).record(name);
		KeepAliveManager.getTasks(owner)[index].start(name);
		KeepAliveManager.reschedule(owner);
	}

	KeepAliveStartTask(KeepAliveManager owner, String name, int index) {
		this.owner = owner;
		this.name = name;
		this.index = index;
	}

	final KeepAliveManager owner;
	private final String name;
	private final int index;
}
