/*
 * Drives a fixed-size handshake over a ChannelHandler. It writes the owner's outgoing bytes, reads
 * until no more than the slack is unread, then checks that the data starts with the owner's
 * expected buffer. start tries both directions once, registers itself as write or read handler for
 * whichever side is unfinished, and schedules a 3000 ms timeout. tryComplete acts once both sides
 * are done and passes the owner's next consumer either the data after the prefix, or a failure
 * through finish, which acts at most once.
 */
package prirono;

import prirono.util.RingBuffer;

public final class TransferState implements Stoppable,Reloadable,Runnable {

	/**
	 * Set by finish, so a later failure path does nothing.
	 */
	private boolean finished;

	final ChunkedBuffer owner;

	/**
	 * Position in owner.data of the next byte to send.
	 */
	int writeOffset;

	/**
	 * How far short the read may stop: owner.length minus owner.offset, but never below zero.
	 */
	final int slack;

	final RingBuffer data;

	final ChannelHandler handler;

	/**
	 * Outgoing bytes still to send; 0 when the owner has no data.
	 */
	int writeRemaining;

	int readRemaining;

	// Reads what is still missing; true once no more than the slack is left.
	private boolean readPending() {
		boolean done = false;
		final int count = this.handler.readLimited(this.data,this.readRemaining);

		// A negative count is end of stream: the handler is closed and false is returned.
		if (count < 0)
			this.handler.close();
		else {
			this.readRemaining -= count;

			if (this.readRemaining <= this.slack)
				done = true;
		}
		return done;
	}

	private void finish(final KeyedValue reason,final boolean wrap) {
		if (!this.finished) {
			this.finished = true;

			ChannelHandler target = this.handler;

			// wrap passes on a NullChannel that carries the reason and the same local and remote
			// addresses, and reports the reason to the real handler; without wrap the live handler
			// itself is passed on with null data.
			if (wrap) {
				target = new NullChannel(this.handler.getScheduler(),reason,this.handler.getLocal(),this.handler.getRemote());

				this.handler.onStatus(Outcome.of(reason));
			}
			ChunkedBuffer.getNext(this.owner).accept(null,target);
		}
	}

	void start() {
		this.data.seek(this.readRemaining);

		// A write is attempted only when the owner has data; if unfinished, reload resumes it. An
		// unfinished read resumes in onReadyToRead.
		if (this.owner.data != null && !this.writePending())
			this.handler.setWriteHandler(this);

		if (!this.readPending())
			this.handler.setReadHandler(this);

		// If not done on the first try, the 3000 ms timeout is scheduled; tryComplete cancels it
		// and removes this from the handler, while run fails the transfer.
		if (!this.tryComplete()) {
			this.handler.getScheduler().schedule(3000L,this);
			this.handler.submit(this);
		}
	}

	public boolean tryComplete() {
		boolean done = true;

		// Done means at most slack bytes are still unread and nothing is left to write.
		if (this.readRemaining <= this.slack && this.writeRemaining <= 0) {
			this.handler.getScheduler().cancel(this);

			this.handler.remove(this);

			// A handler still in progress is passed on as it is, with no data; only a handler no
			// longer in progress has its data checked.
			if (this.handler.isInProgress())
				this.finish(ProxyError.wrapNamed(this.handler,"socket"),false);
			else if (this.data.startsWith(ChunkedBuffer.getBuffer(this.owner))) {
				this.data.skip((long)ChunkedBuffer.getBuffer(this.owner).length);

				ChunkedBuffer.getNext(this.owner).accept(this.data,this.handler);
			}
			else {
				// A mismatch logs the first 40 characters of the data and fails with 40104,
				// wrapping the handler.
				Log2.log((Object)("{%]lyF" + this.handler.getLocal() + "{%]3Tc" + this.handler.getRemote() + "{%]5jZ" + ChunkedBuffer.getName(this.owner) + "{%]ssR" + this.data.previewString(40)),15,"{%]1nm");

				this.finish(ProxyError.create(40104,"Bad " + ChunkedBuffer.getName(this.owner) + " handshake"),true);
			}
		}
		else
			done = false;

		return done;
	}

	@Override
	public void reload() {
		// Called when the handler can write again; once every byte is out, it stops listening for
		// writes and tries to complete.
		if (this.writePending()) {
			this.handler.clearWriteHandler(this);

			this.tryComplete();
		}
	}

	@Override
	public void onReadyToRead() {
		if (this.readPending()) {
			this.handler.clearReadHandler(this);

			this.tryComplete();
		}
	}

	@Override
	public void run() {
		// Cancels the timeout first. If the handler has ended, it finishes with okOutcome wrapped
		// in a NullChannel; otherwise it passes on the live handler with the socket reason.
		this.handler.getScheduler().cancel(this);

		if (this.handler.hasEnded())
			this.finish(TaskTypes.okOutcome,true);
		else
			this.finish(ProxyError.wrapNamed(this.handler,"socket"),false);
	}

	TransferState(final ChunkedBuffer buffer,final RingBuffer data,final ChannelHandler handler) {
		this.owner = buffer;

		this.writeOffset = 0;

		this.slack = Math.max(0,buffer.length - buffer.offset);

		this.data = data;

		this.handler = handler;

		this.writeRemaining = buffer.data != null ? buffer.data.length : 0;

		// Example: a 5-byte expected buffer, offset 2 and length 6 give slack 4; with 3 bytes
		// already held, readRemaining is 5+2+4-3 = 8, and reading is done after 4 more bytes.
		this.readRemaining = Math.max(0,ChunkedBuffer.getBuffer(buffer).length + buffer.offset + this.slack - this.data.length());
	}

	// Writes the pending outgoing bytes; true once all are written.
	private boolean writePending() {
		// The partial count moves the offset forward, so the next call continues where this one
		// stopped.
		final int count = this.handler.write(this.owner.data,this.writeOffset,this.writeRemaining);

		this.writeOffset += count;

		this.writeRemaining -= count;

		return this.writeRemaining <= 0;
	}
}
