/*
 * A NodeConnection that starts itself as its constructor finishes and refuses every packet handed
 * to accept, which always returns false.
 */
package prirono;

import prirono.util.RingBuffer;

public final class BootstrapStage extends NodeConnection {
	public BootstrapStage(final Program program, final UdpAddress host) {
		super(program, host);
		start();
	}

	@Override
	protected boolean accept(final PacketBuffer packetBuffer, final RingBuffer buffer,
			final int status, final HostPort2 addr) {
        return false;
	}
}
