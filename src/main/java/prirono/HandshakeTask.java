/*
 * Drives one step of an SSL handshake for its SslHandshakeHandler owner, choosing the step from
 * the engine's polled handshake status. Each run increments the owner's step count and fails the
 * owner with state 40104 once the count passes 100. FINISHED installs a new SslStreamChannel built
 * from the transport and the executor's finished handshake, then applies state 40001. NEED_UNWRAP
 * and NEED_WRAP run one engine operation. The step then runs the owner's unwrap task for delegated
 * work, starts transport I/O with the wrap task as the continuation, or fails the owner with 40100
 * when the result status is bad.
 */
package prirono;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * Task that performs one step of the SSL handshake.
 */
class HandshakeTask implements Runnable {

	@Override
	public void run() {
		SSLEngineResult.HandshakeStatus status = SslHandshakeHandler.pollHandshakeStatus(owner);
		final SslHandshakeHandler handler = owner;
		// The new count is stored before the limit check, so the 101st run is the first one to
		// fail.
		final int steps = SslHandshakeHandler.getStepCount(handler) + 1;
		SslHandshakeHandler.setStepCount(handler, steps);
		// gives up after 100 steps
		if (steps > 100) {
			Log2.log((Object) "{%]pYD", 5, "{%]/ca");
			SslHandshakeHandler.applyStateOf(owner, 40104);
		} else if (status == SSLEngineResult.HandshakeStatus.FINISHED) {
			SslHandshakeHandler.setSslEngine(owner, new SslStreamChannel(
				SslHandshakeHandler.getTransport(owner).getProgram().getConnectionContext(),
				SslHandshakeHandler.getTransport(owner),
				SslHandshakeHandler.getExecutor(owner).finishHandshake()));
			SslHandshakeHandler.applyStateOf(owner, 40001);
		} else if (status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
			try {
				SslHandshakeHandler.getExecutor(owner).unwrapFrom((prirono.util.RingBuffer) null);
			} catch (SSLException e) {
				Log2.log(e, SslHandshakeHandler.getLogPrefix(owner) + "{%]vLq", 5, "{%]/ca");
				SslHandshakeHandler.applyStateOf(owner, 40104);
				return;
			}

			final SSLEngineResult.Status statusValue = SslHandshakeHandler.getExecutor(owner).getLastResult().getStatus();
			if (SslHandshakeHandler.getExecutor(owner).getLastResult().getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				// The status that led to delegated work is saved on the owner before its unwrap
				// task runs.
				SslHandshakeHandler.setPendingStatus(owner, status);
				SslHandshakeHandler.getUnwrapTask(owner).run();
			} else if (statusValue == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
				// Underflow means more network bytes are needed, so a read from the transport is
				// started and the wrap task is dispatched together with it.
				final ChannelHandler channel = SslHandshakeHandler.getTransport(owner);
				CompositeListener count = SslHandshakeHandler.getExecutor(owner).readFrom(channel, 15000);
				SslHandshakeHandler.dispatchTask(owner, count, SslHandshakeHandler.getWrapTask(owner));
			} else if (statusValue != SSLEngineResult.Status.OK) {
				final SSLEngineResult answer = SslHandshakeHandler.getExecutor(owner).getLastResult();
				Log2.log((Object) ("{%]5Gt" + answer), 138, "{%]/ca");
				SslHandshakeHandler.applyStateOf(owner, 40100);
			} else {
				// On an OK unwrap, the wrap task goes to the owner's timer to take the next step.
				owner.timer.submit(SslHandshakeHandler.getWrapTask(owner));
			}
		} else if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
			try {
				SslHandshakeHandler.getExecutor(owner).wrapInto((prirono.util.ByteReader) null);
			} catch (SSLException x) {
				Log2.log((Object) ("" + x), 5, "{%]/ca");
				SslHandshakeHandler.applyStateOf(owner, 40104);
				return;
			}
			if (SslHandshakeHandler.getExecutor(owner).getLastResult().getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
				SslHandshakeHandler.setPendingStatus(owner, status);
				SslHandshakeHandler.getUnwrapTask(owner).run();
			} else {
				// A wrap whose status is not OK fails the owner with 40100; otherwise the wrapped
				// bytes go to the transport and the wrap task is dispatched after them.
				if (SslHandshakeHandler.getExecutor(owner).getLastResult().getStatus() != SSLEngineResult.Status.OK) {
					final SSLEngineResult answer = SslHandshakeHandler.getExecutor(owner).getLastResult();
					Log2.log((Object) ("{%]5Gt" + answer), 138, "{%]/ca");
					SslHandshakeHandler.applyStateOf(owner, 40100);
				} else
					SslHandshakeHandler.dispatchTask(owner,
						SslHandshakeHandler.getExecutor(owner).wrapTo(SslHandshakeHandler.getTransport(owner),
							15000),
						SslHandshakeHandler.getWrapTask(owner));
			}
		} else if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
			SslHandshakeHandler.getUnwrapTask(owner).run();
		} else {
			// Any other status, such as NOT_HANDSHAKING, fails with 40104; the log shows the
			// executor's last handshake status, not the polled one.
			Log2.log((Object) (SslHandshakeHandler.getLogPrefix(owner) + "{%]H/F"
				+ SslHandshakeHandler.getExecutor(owner).getLastResult().getHandshakeStatus()), 5, "{%]/ca");
			SslHandshakeHandler.applyStateOf(owner, 40104);
		}
	}

	HandshakeTask(SslHandshakeHandler owner2) {
		this.owner = owner2;
	}

	final SslHandshakeHandler owner;
}
