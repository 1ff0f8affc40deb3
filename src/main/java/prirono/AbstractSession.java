package prirono;

import java.io.IOException;

public abstract class AbstractSession extends AbstractChannel5 implements
		StatusListener2 {
	final Dispatcher owner2;
	KeyedValue state2 = null;
	private final prirono.util.Listener runQueue =
			new prirono.util.Listener(true);

	@Override
	public final String getStatusText() {
		return state2 == null ? "Running" : state2.getValue2().toString();
	}

	final void reconnect() {
		// Any old handle is cancelled before registering again; if register returns null, handle
		// stays null and no interest ops are set.
		if (handle != null)
			handle.cancel();
		handle = factory.register(Dispatcher.selectorOf(owner2));
		if (handle != null) {
			handle.attach(this);
			handle.setInterestOps(getInterestOps());
		}
	}

	@Override
	protected final void updateInterest(int ops) {
		if (handle != null) {
			handle.setInterestOps(ops);
			// Woken only when called off the dispatcher loop, so a blocked select sees the new
			// interest set.
			if (!owner2.inLoop)
				Dispatcher.wakeupSelector(owner2);
		}
	}

	@Override
	public final Object getState() {
		return state2;
	}

	final void finish(KeyedValue s) {
		// Runs once: while state2 is set, later calls are ignored. Removal, notify, cancel, close,
		// then listeners run in that order.
		if (this.state2 == null) {
			this.state2 = s;
			synchronized (owner2.lock) {
				owner2.sessions.remove(this);
			}
			notifyClosed();
			if (handle != null)
				handle.cancel();
			factory.execute();
			runQueue.run();
		}
	}

	private final TunnelConnection factory;

	AbstractSession(Dispatcher dispatcher, TunnelConnection connection)
			throws IOException {
		super(dispatcher.timer);
		this.factory = connection;
		this.owner2 = dispatcher;
		// Switched to non-blocking before it is registered with the selector below.
		connection.configureBlocking(false);
		synchronized (dispatcher.lock) {
			// Checked under the lock so no session joins a closed dispatcher; the connection is
			// closed before the throw.
			if (dispatcher.closed) {
				connection.execute();
				throw new SelectorClosedException();
			}
			dispatcher.sessions.add(this);
			if (Dispatcher.selectorOf(dispatcher) != null) {
				// Woken first so a select in progress does not hold up the register call.
				if (!dispatcher.inLoop)
					Dispatcher.selectorOf(dispatcher).wakeup();
				this.handle = connection.register(Dispatcher.selectorOf(dispatcher));
				if (this.handle == null)
					throw new SelectorClosedException();
				this.handle.attach(this);
			}
		}
	}

	@Override
	public final int getStatusCode() {
		// 10000 stands for running; otherwise the code comes from the final state.
		return state2 == null ? 10000 : state2.getSize();
	}

	public final void abort() {
		state2 = ProxyError.lookup(40036);
		runQueue.run();
	}

	@Override
	public final boolean isOk() {
		return state2 == null;
	}

	@Override
	public final boolean isDone() {
		return state2 != null;
	}

	@Override
	public final void close(Outcome h1) {
		finish(h1);
	}

	@Override
	public final boolean isCancelled() {
		return false;
	}

	@Override
	public final boolean removeListener(Runnable r) {
		return runQueue.remove(r);
	}

	@Override
	public final boolean addListener(Runnable r) {
		runQueue.register(r);
		return true;
	}

	@Override
	public final boolean hasFired() {
		return runQueue.isFired();
	}

	Connection handle;

}
