package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * One end of an in-process pipe: what one end writes is handed to the source of the other end,
 * or queued there until that end has a source. Used when a peer connects to itself.
 */
public final class PipeEndpoint extends TaskQueueBase {

	/**
	 * Neither end limits what the other may have outstanding beyond this many bytes.
	 */
	private static final int WINDOW = 1 << 20;

	private PipeEndpoint peer;

	private PipeEndpoint(final Program program, final StreamFactory2 inbound, final StreamFactory2 outbound) {
		super(program, inbound, outbound);
	}

	/**
	 * Two connected ends on the given program. The first end sees local as its inbound address and
	 * remote as its outbound one; the second end sees them swapped.
	 */
	static PeerHandler[] createPair(final Program program, final StreamFactory2 local, final StreamFactory2 remote) {
		final PipeEndpoint first = new PipeEndpoint(program, local, remote);
		final PipeEndpoint second = new PipeEndpoint(program, remote, local);
		first.peer = second;
		second.peer = first;
		first.start();
		second.start();
		return new PeerHandler[] {first, second};
	}

	/**
	 * The data is copied and offered to the other end, which passes it to its source or queues it.
	 */
	@Override
	public boolean write(final ByteReader data, final boolean uninterrupt, final RingBuffer out) {
		if (!isRunning() || !this.peer.isRunning()) {
			return false;
		}
		final RingBuffer copy = new RingBuffer();
		copy.appendFrom(data);
		return this.peer.tryWrite(copy, uninterrupt, out);
	}

	@Override
	public boolean isRunning() {
		return isInProgress();
	}

	/**
	 * An error message ends both ends with 40104 and that message.
	 */
	@Override
	public void onMessage(final String msg) {
		abort(msg);
	}

	public void abort(final String msg) {
		if (isRunning()) {
			applyStateValue(40104, msg);
			this.peer.abort(msg);
		}
	}

	@Override
	protected void onEnd() {
		// An end that stops takes the other end with it.
		if (this.peer.isRunning()) {
			this.peer.adopt(this);
		}
	}

	/**
	 * A pipe has no options; the default is returned.
	 */
	@Override
	public Object getAttribute(final int attrId, final Object defaultValue) {
		return defaultValue;
	}

	@Override
	public int getReadLimit() {
		return WINDOW;
	}

	@Override
	public int getCount2() {
		return WINDOW;
	}

	/**
	 * True once the given end can take data straight to its source; fails when this end has
	 * already stopped.
	 */
	boolean tryOpen(final PipeEndpoint from) throws LocatedException {
		if (!isRunning()) {
			throw new LocatedException("Pipe end " + this + " has stopped: " + getLabel());
		}
		return this.currentSource != null;
	}

	/**
	 * The end whose readiness decides whether queued data can move on: the other end.
	 */
	static PipeEndpoint strategyOf(final PipeEndpoint endpoint) {
		return endpoint.peer;
	}

	/**
	 * The end holding the data queued for a source that was not there yet.
	 */
	static PipeEndpoint retryStateOf(final PipeEndpoint endpoint) {
		return endpoint.peer;
	}

	/**
	 * Hands the queued data to the end's source again.
	 */
	static void restart(final PipeEndpoint endpoint) {
		endpoint.retryPending();
	}

	@Override
	public String toString() {
		return "pipe " + getInbound() + " -> " + getOutbound();
	}
}
