/*
 * When run, this task passes the callback a new ThreadSafeEvent built from the stored program and
 * selector filter.
 */
package prirono;

public class ConnectJobTask implements Runnable {

	private final ObjectCallback callback;

	private final Program program;

	private final SelectorFilter filter;

	@Override
	public void run() {
		this.callback.accept(new ThreadSafeEvent(this.program,this.filter));
	}

	ConnectJobTask(final ObjectCallback callback,final Program program,final SelectorFilter filter) {
		this.callback = callback;
		this.program = program;
		this.filter = filter;
	}
}
