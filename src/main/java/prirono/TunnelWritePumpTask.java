package prirono;

/**
 * Task that keeps sending on the owner while data is in flight.
 */
class TunnelWritePumpTask implements Runnable {

	@Override
	public void run() {
		HttpTunnelChannel.setClosing(owner, false);
		// Stops when inflight becomes null, or when a send while not writable returns false. The
		// result is ignored while writable.
		while (owner.writeHandler != null) {
				if (owner.isWritable()) {
					owner.drainWhile(false, true);
				} else {
					if (!owner.drainWhile(false, HttpTunnelChannel.isReady(owner)))
						break;
				}
		}
	}

	TunnelWritePumpTask(HttpTunnelChannel owner2) {
		this.owner = owner2;
	}

	final HttpTunnelChannel owner;
}
