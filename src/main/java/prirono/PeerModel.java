/*
 * Base for a task that keeps a deque of live ConnectionMultiplexer peers and a queue of waiting
 * ChannelOpener objects. addListener serves a waiter at once from the first active peer; with no
 * peer, it queues the waiter and starts a connector if none is running. handlePeer adds a new peer
 * and hands it every queued waiter. onStart reports a failure to the oldest waiter and fails all
 * peers with the model's outcome. Subclasses supply the connector and the stream factories, and
 * they route the streams that peers open by type.
 */
package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.Runnables;

public abstract class PeerModel extends SequentialTaskRunner {

	/**
	 * Set when a connector is started, so later addListener calls only queue their waiter.
	 */
	boolean connecting;

	/**
	 * Waiters that arrived while no peer was active, served first-in first-out.
	 */
	final RingDeque pending = new RingDeque();

	/**
	 * Live peers; the first one is the peer handed to new waiters.
	 */
	final RingDeque active = new RingDeque();

	final String name;

	@Override
	protected final void onStart() {
		reportFailure(this,"peermodel");

		failPeers(this.getOutcome());
	}

	private void startConnector() {
		final CompositeListener connector = this.newConnector();

		// A connector that has already ended is never attached; its state goes to the oldest
		// waiter as a failure.
		if (connector.hasEnded())
			reportFailure(connector,"peerconnector");
		else {
			this.connecting = true;

			// The connector is attached and started before the PeerConnectTask is submitted to it.
			attach(connector);
			connector.start();

			connector.submit(new PeerConnectTask(this,connector));
		}
	}

	protected PeerModel(final Program program,final String name) {
		super(program);

		this.name = name;
	}

	public final void handlePeer(final ConnectionMultiplexer peer) {
		// Once the model has ended, a new peer is failed instead of kept; a peer that is not in
		// progress is ignored.
		if (this.hasEnded())
			peer.adoptOutcome(new Outcome("peer deconfiguration race"));
		else if (peer.isInProgress()) {
			this.active.addLast(peer);
			// Every waiter queued so far is handed this same peer, which empties the pending
			// queue.
			while (!this.pending.isEmpty())
				((ChannelOpener)this.pending.removeFirst()).handleSession(peer);

			peer.submit(Runnables.toRunnable(this.active,peer));
		}
	}

	final void removePeer(final ConnectionMultiplexer peer) {
		if (!this.active.isEmpty() && this.active.firstKey() == peer) {
			this.active.removeFirst();
			this.active.addFirst(peer);
		}
	}

	/**
	 * Fails peers from the front until none are left; the model itself then adopts the same
	 * outcome.
	 */
	final void failPeers(final Outcome outcome) {
		while (!this.active.isEmpty())
			((ConnectionMultiplexer)this.active.removeFirst()).adoptOutcome(outcome);

		adoptOutcome((KeyedValue)outcome);
	}

	private void reportFailure(StateReader reason,final String source) {
		// A reason that reports success still means no peer arrived, so it is replaced by error
		// 40029.
		if (reason.isConnected())
			reason = new ErrorResult(40029,"Claimed success but produced no new mux");

		// Only the oldest waiter receives the failure; any others stay queued.
		if (!this.pending.isEmpty())
			((ChannelOpener)this.pending.removeFirst()).reportFailure(reason,source);
	}

	final void addListener(final ChannelOpener opener) {
		if (!this.active.isEmpty())
			opener.handleSession((ConnectionMultiplexer)this.active.firstKey());
		else {
			this.pending.addLast(opener);

			if (!this.connecting)
				this.startConnector();
		}
	}

	/**
	 * Takes a stream the peer opened; its type names where it goes (see applyOption).
	 */
	final void attachStream(final MultiplexedStream stream,final short type) {
		Log2.log((Object) (this + " peer opened " + stream + " of type " + type), 15, "{%]dWV");
		applyOption(stream, type);
	}

	static void reportFailure(final PeerModel model,final StateReader reason,final String source) {
		model.reportFailure(reason,source);
	}

	protected abstract StreamFactory2 createTarget();

	protected abstract StreamFactory2 createAddress(final int p0);

	protected abstract void applyOption(final PeerHandler p0,final int p1);

	protected abstract StreamFactory2 createFallback();

	protected abstract CompositeListener newConnector();
}
