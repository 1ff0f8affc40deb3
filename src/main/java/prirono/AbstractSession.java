package prirono;

import java.io.IOException;

public abstract class AbstractSession extends ReadinessChannel implements
		StatusListener2 {
	final TcpSelector owner2;
	KeyedValue state2 = null;
	private final prirono.util.Listener runQueue =
			new prirono.util.Listener(true);

	@Override
	public final String getLabel() {
		return state2 == null ? "Running" : state2.getValue2().toString();
	}

	final void reconnect() {
		// Any old handle is cancelled before registering again; if register returns null, handle
		// stays null and no interest ops are set.
		if (handle != null)
			handle.dispose();
		handle = factory.connect(TcpSelector.getConnectTarget(owner2));
		if (handle != null) {
			handle.setValue(this);
			handle.setStatus(getInterestOps());
		}
	}

	@Override
	protected final void onStateChanged(int ops) {
		if (handle != null) {
			handle.setStatus(ops);
			// Woken only when called off the dispatcher loop, so a blocked select sees the new
			// interest set.
			if (!owner2.dispatching)
				TcpSelector.abortOf(owner2);
		}
	}

	@Override
	public final Object getValue() {
		return state2;
	}

	final void finish(KeyedValue s) {
		// Runs once: while state2 is set, later calls are ignored. Removal, notify, cancel, close,
		// then listeners run in that order.
		if (this.state2 == null) {
			this.state2 = s;
			synchronized (owner2.lock) {
				owner2.sessions.removeKey(this);
			}
			notifyClosed();
			if (handle != null)
				handle.dispose();
			factory.dispose();
			runQueue.run();
		}
	}

	/**
	 * Takes the selector's new state: a selector that has failed ends the session with its reason.
	 */
	final void setState(KeyedValue selectorState) {
		if (selectorState != null)
			finish(selectorState);
	}

	/**
	 * Takes the operations the selector found ready; the handlers run on the next drain.
	 */
	final void applyStatus(int readyOps) {
		setInterestOps(readyOps);
	}

	final void drain() {
		runHandlers();
	}

	/**
	 * Called once when the session ends, before its socket is closed.
	 */
	protected void notifyClosed() {
	}

	private final TunnelConnection factory;

	AbstractSession(TcpSelector dispatcher, TunnelConnection connection)
			throws IOException {
		super(dispatcher.timer);
		this.factory = connection;
		this.owner2 = dispatcher;
		// Switched to non-blocking before it is registered with the selector below.
		connection.setBlocking(false);
		synchronized (dispatcher.lock) {
			// Checked under the lock so no session joins a closed dispatcher; the connection is
			// closed before the throw.
			if (dispatcher.stopping) {
				connection.dispose();
				throw new SelectorClosedException();
			}
			dispatcher.sessions.add(this);
			if (TcpSelector.getConnectTarget(dispatcher) != null) {
				// Woken first so a select in progress does not hold up the register call.
				if (!dispatcher.dispatching)
					TcpSelector.getConnectTarget(dispatcher).wakeUp();
				this.handle = connection.connect(TcpSelector.getConnectTarget(dispatcher));
				if (this.handle == null) {
					connection.dispose();
					throw new SelectorClosedException();
				}
				this.handle.setValue(this);
			}
		}
	}

	@Override
	public final int getStateCode() {
		// 10000 stands for running; otherwise the code comes from the final state.
		return state2 == null ? 10000 : state2.getResultCode();
	}

	public final void abort() {
		state2 = ProxyError.lookup(40036);
		runQueue.run();
	}

	@Override
	public final boolean isInProgress() {
		return state2 == null;
	}

	@Override
	public final boolean hasEnded() {
		return state2 != null;
	}

	@Override
	public final void onStatus(Outcome h1) {
		finish(h1);
	}

	@Override
	public final boolean isConnected() {
		return false;
	}

	@Override
	public final boolean remove(Runnable r) {
		return runQueue.remove(r);
	}

	@Override
	public final boolean submit(Runnable r) {
		runQueue.register(r);
		return true;
	}

	@Override
	public final boolean getRootKind() {
		return runQueue.isFired();
	}

	AbstractTask handle;

}
