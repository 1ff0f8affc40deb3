package prirono;

public class SslAcceptTask implements Runnable {
	final SecureServerChannel target;
	private final SslHandshakeHandler input;
	private final ChannelHandler reply;

	SslAcceptTask(final SecureServerChannel target, final SslHandshakeHandler input,
			final ChannelHandler reply) {
		this.target = target;
		this.input = input;
		this.reply = reply;
	}

	public void run() {
		// Closes the reply if the SSL handshake has not finished; otherwise the engine goes to the
		// acceptor.
		if (!this.input.isFinished()) {
			this.reply.close();
			return;
		}
		SecureServerChannel.acceptorOf(this.target).accept(
				null, this.input.getSslEngine());
	}
}
