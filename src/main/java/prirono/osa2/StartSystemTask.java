package prirono.osa2;

import prirono.ErrorFactory;
import prirono.Log2;
import prirono.Outcome;
import prirono.ProblemReport;

/**
 * Runnable that logs, then queues a LogFlushTask and then the optional callback on the system's
 * core. Only after both are queued does it end the core with a user-stop outcome through onStatus.
 */
public class StartSystemTask implements Runnable {
	final PrironoSystem system;
	public void run() {
		Log2.log((Object)"{%]2WP", 15, "{%]9wW");
		system.core.submit(new LogFlushTask(this));
		if(callback!=null) {
			system.core.submit(callback);
		}
		ProblemReport problem=ErrorFactory.userStop();
		system.core.onStatus(Outcome.of(problem));
	}
	
	private final Runnable callback;
	StartSystemTask(PrironoSystem system,Runnable callback) {
		this.system=system;
		this.callback=callback;
	}
}
