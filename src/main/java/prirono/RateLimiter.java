/*
 * Keeps a queue of outgoing bytes and pumps it into validators taken one at a time from a
 * Provider. ensureCurrent builds a fresh current buffer from any existing queue and marks the
 * state pending; clearCurrent drops both buffers and resets the flags. pump loops while the queue
 * holds bytes. Subclasses' convert decides what each validator receives, and the validator's
 * answer either sets done or ends the current buffer.
 */
package prirono;

/**
 * Hands queued data to the validators supplied by a provider.
 */
public abstract class RateLimiter {

	final public boolean pump(Provider source) throws prirono.util.LocatedException {
		// Resetting count makes writableBytes fall back to the queue's free space.
		count = 0;
		if (queue != null)
			while (!queue.isEmpty()) {
				ValueValidator callback = source.getFactory();
				// With no validator, the result depends only on ready; when ready is true, a
				// non-null convert result trips the state check.
				if (callback == null) {
					if (ready((prirono.util.ByteSequence) queue)) {
						final prirono.util.ByteSink key = convert(queue);
						if (key != null) {
							Preconditions.checkStateMessage(false, "{%]jTc");
						}
						return true;
					} else
						return false;
				} else {
					final prirono.util.ByteSink output = convert(queue);
					if (output == null)
						return false;
					else {
						prirono.util.RingBuffer useAsTargetBuffer;
						if (output instanceof prirono.util.RingBuffer) {
							// A ring buffer whose tail differs from the queue's is validated with
							// the flag true and itself as target, then the loop asks for the next
							// validator.
							if (output.getTail() != queue.getTail()) {
								callback.validate(output, true, (prirono.util.RingBuffer)output);
								continue;
							} else if (this.current == queue && queue.isEmpty()) {
								useAsTargetBuffer = (prirono.util.RingBuffer)output;
							} else
								useAsTargetBuffer = null;
						} else
							useAsTargetBuffer = null;
						// The flag is true only while pending, and only when done is set or the
						// length exceeds (capacity - 300) / 2; for example, with capacity 1000, a
						// length of 351 qualifies but 350 does not.
						boolean accept = callback.validate(output, pending
							&& (done || queue.length() * 2 + 300 > queue.capacity()),
							useAsTargetBuffer);
						// An accepted target buffer clears the state and ends pump; an accepted
						// plain output sets done and detaches current while the loop goes on.
						if (accept) {
							if (useAsTargetBuffer != null) {
								clearCurrent();
								return true;
							} else {
								done = true;
								current = null;
							}
						} else {
							if (useAsTargetBuffer != null) {
								Preconditions.checkState(queue.isEmpty());
								return true;
							}
						}
					}
				}
			}
		return true;
	}

	public abstract prirono.util.RingBuffer prepare(prirono.util.RingBuffer minimum)
		throws MessageLengthException;

	/**
	 * Returns what to hand to the validator, or null when nothing can be sent.
	 */
	public abstract prirono.util.ByteSink convert(prirono.util.ByteSink oldSink)
		throws prirono.util.LocatedException;

	public boolean ready(prirono.util.ByteSequence output) {
		return false;
	}

	public abstract boolean emit(prirono.util.RingBuffer output, String status);

	public final prirono.util.RingBuffer ensureCurrent() {
		if (this.current == null) {
			prirono.util.RingBuffer local;
			if (this.queue == null)
				local = new prirono.util.RingBuffer();
			else {
				local = queue.copyWithSpace(0);
			}
			this.queue = this.current = local;
			this.done = false;
			this.pending = true;
		}
		return this.current;
	}

	public boolean canAccept(prirono.util.RingBuffer src, int len) throws MessageLengthException {
		return false;
	}

	final public void clearCurrent() {
		this.current = null;
		this.queue = null;
		this.pending = false;
		this.done = false;
	}

	protected RateLimiter(int bufferSize, int maxCapacity) {
		this.minSize = bufferSize;
		this.maxSize = maxCapacity;
	}

	/**
	 * Returns the shortfall of the queue against {@link #count}, else its free capacity, else 200.
	 */
	public final int writableBytes() {
		// Example: count 0, capacity 512 and length 100 give 412; a full queue or no queue gives
		// 200.
		int answer = 200;
		if (queue != null) {
			int length = queue.length();
			if (count > length) {
				answer = count - length;
			} else {
				int free = queue.capacity() - length;
				if (free > 0)
					answer = free;
			}
		}
		return answer;
	}

	final public void write(prirono.util.RingBuffer dst, prirono.util.ByteReader src2)
		throws MessageLengthException {
		// canAccept refuses by default, and a refusal is only logged, so those bytes are not
		// written.
		if (canAccept(dst, src2.length()))
			dst.fillFrom((prirono.util.ArrayCopyable)src2);
		else
			Log2.logNoSpam(this + "{%]y0E", 5, "{%]ZSx", this);
	}

	public final int queuedBytes() {
		return queue == null ? 0 : queue.length();
	}

	public prirono.util.RingBuffer current;
	
	public prirono.util.ByteSink queue;

	public boolean pending;

	/**
	 * Reset to zero at the start of each pump.
	 */
	public int count;

	public boolean done;

	public final int minSize;

	public final int maxSize;
}
