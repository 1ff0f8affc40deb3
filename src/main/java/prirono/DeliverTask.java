package prirono;

import java.net.UnknownHostException;

/**
 * Starts the TCP connection of a future made by TcpEndpoint, from the type's local address when
 * it names one. A future already finished while the task waited gets no connection.
 */
public class DeliverTask implements Runnable {
	private final ConnectionContext context;
	private final ResultFuture future;
	private final ConnectionType type;
	private final TcpEndpoint target;

	@Override
	public void run() {
		if (future.hasEnded())
			return;
		HostPort2 local = null;
		if (type != null && type.localAddress != null) {
			try {
				local = HostPort2.fromHostPort(type.localAddress.address);
			} catch (UnknownHostException e) {
				future.reportError(40102);
				return;
			}
		}
		context.owner.network.connect(local, target.reuseAddress, target, future);
	}

	DeliverTask(ConnectionContext context, ResultFuture future, ConnectionType type, TcpEndpoint target) {
		this.context = context;
		this.future = future;
		this.type = type;
		this.target = target;
	}
}
