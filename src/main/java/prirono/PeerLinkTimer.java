package prirono;

public final class PeerLinkTimer implements Runnable {
	
	/*package*/final PeerLink connection;
	/*package*/ long deadline = Long.MAX_VALUE;
	/*package*/final int timeoutId;

	PeerLinkTimer(final PeerLink d, final int a) {
		this.connection = d;
		this.timeoutId = a;
	}

	/**
	 * Does nothing when the connection is closed or the remote holds a failure code. Otherwise it
	 * clears the deadline, fires onTimeout and flushes.
	 */
	@Override
	public void run() {
		if ( this.connection.isInProgress() ) return;
		if (StatusCodes.isShutdownCode(PeerLink.getEndpoint(this.connection).getState())) {
			Log2.log((Object)(this+"{%]PjW"),5,"{%]lAT");
			return;
		}

		this.deadline = Long.MAX_VALUE;
		PeerLink.getEndpoint(this.connection).onTimerExpired(this.timeoutId);
		PeerLink.flushOf(this.connection);

	}

	@Override
	public String toString() {
		return "MyTimeout(" + this.timeoutId + ") for " + this.connection;
	}
	
}
