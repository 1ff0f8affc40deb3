package prirono;

import prirono.collections.util.RingDeque;
import prirono.collections.util.RingDeque;
import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public final class PacketQueue {
	private boolean draining;
	private final RingDeque queue = new RingDeque();

	public boolean drain(final Provider provider) throws LocatedException {
		// A reentrant call does not drain; it only reports whether the queue is empty.
		if (this.draining) {
			return this.queue.isEmpty();
		}
		try {
			this.draining = true;

			while (!this.queue.isEmpty()) {
				final ValueValidator packetHandler = provider.getFactory();
				// No handler means stop early and return false, leaving the rest queued.
				if (packetHandler == null) {
					return false;
				} else {
					deliverOne(packetHandler);
				}
			}
		} finally {
			// The flag is reset even when delivery throws.
			this.draining = false;
		}
		return true;
	}

	public boolean deliverOne(final ValueValidator validator) throws LocatedException {
		if (this.isEmpty()) {
			return false;
		}
		final RingBuffer buf = (RingBuffer) this.queue.removeFirst();
		// A null entry marks that the next entry is a ByteSink, as enqueue writes them.
		if (buf != null) {
			validator.validate(buf, true, buf);
			return true;
		}
		final ByteSink sink = (ByteSink) this.queue.removeFirst();
		validator.validate(sink, true, null);
		return true;
	}

	public boolean isEmpty() {
		return this.queue.isEmpty();
	}

	public void clear() {
		this.queue.clear();
	}

	public int size() {
		return this.queue.size();
	}

	public void appendTo(final PacketQueue other) {
		other.queue.addAllFrom((RingDeque) this.queue);
		this.queue.clear();
	}

	public void prependTo(final PacketQueue other) {
		final RingDeque this_queue = this.queue;

		final RingDeque new_head = other.queue;
		new_head.prependAll(this_queue.toArray());
		this_queue.clear();
	}

	public boolean enqueue(
			final ByteSink sink,
			final boolean isByteSink,
			RingBuffer buffer) {
		// When isByteSink is false, the buffer argument is replaced by the sink's 20-byte prefix.
		if (!isByteSink) {
			buffer = sink.head(20);
		}
		if (buffer != null) {
			this.queue.add(buffer);
		} else {
			this.queue.add((Object) null);
			this.queue.add(sink);
		}
		return isByteSink;
	}
}
