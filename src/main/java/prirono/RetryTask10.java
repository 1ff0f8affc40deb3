package prirono;

/**
 * Fires the owner's task only when cancelScheduled reports its poll task pending.
 */
public class RetryTask10 implements Runnable {
	final KeepAliveManager owner;
	@Override
	public void run() {
		if (KeepAliveManager.cancelScheduled(owner, KeepAliveManager.getPollTask(owner))) {
			Log2.log((Object) "{%]98X", 15, "{%]Zl8");
			KeepAliveManager.fireTask(owner);
		}
	}
	RetryTask10(KeepAliveManager manager) {
		owner = manager;
	}
}
