/*
 * Continues a connect once a ResultHandler4 is done. With a FramedChannel, the protocol connects
 * over it using the buffered data and the same future.
 */
package prirono;

import prirono.util.RingBuffer;

public class ConnectJob implements Runnable {

	final OctoStreamProtocol owner;

	private final ResultHandler4 result;

	private final ResultFuture future;

	private final RingBuffer data;

	@Override
	public void run() {
		final FramedChannel channel = result.getResult();

		// A null channel means the request produced none, so the future adopts the handler's
		// result, tagged "dsocket connect", instead of connecting.
		if (channel == null)
			this.future.adoptResult(this.result,"dsocket connect");
		else
			this.owner.connect(channel,this.data,this.future);
	}

	ConnectJob(final OctoStreamProtocol protocol,final ResultHandler4 handler,final ResultFuture future,final RingBuffer data) {
		this.owner = protocol;
		this.result = handler;
		this.future = future;
		this.data = data;
	}
}
