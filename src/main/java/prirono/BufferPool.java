package prirono;

/**
 * Pool of equal-size byte arrays, guarded by lock. Slot 0 is allocated eagerly and other slots on
 * first use. The pool doubles when every slot is taken and never shrinks.
 */
public final class BufferPool {
    private final Monitor lock = Monitor.monitorOf(this);
    private byte[][] buffers = new byte[1][];
    private boolean[] inUse = new boolean[1];
    private final int bufferSize;

    public void release(byte[] buffer) {
        synchronized (this.lock) {
            // Buffers are matched by identity. Releasing an array not from this pool fails
            // checkArgument.
            if (this.buffers[0] != buffer) {
                int index = 1;

                while (true) {
                    if (index >= this.buffers.length) {
                        Preconditions.checkArgument(false);
                        break;
                    }

                    if (this.buffers[index] == buffer) {
                        this.inUse[index] = false;
                        break;
                    }

                    ++index;
                }
            } else {
                this.inUse[0] = false;
            }

        }
    }

    public byte[] acquire() {
        synchronized (this.lock) {
            int index;
            if (!this.inUse[0]) {
                this.inUse[0] = true;
                return this.buffers[0];
            } else {
                for (index = 1; index < this.buffers.length; ++index) {
                    if (!this.inUse[index]) {
                        this.inUse[index] = true;
                        // Slots beyond the first start null and get their array on first acquire.
                        if (this.buffers[index] == null) {
                            this.buffers[index] = new byte[this.bufferSize];
                        }

                        return this.buffers[index];
                    }
                }

                // every buffer is taken: double the pool
                index = this.buffers.length;
                Object message = "{%]la6" + this.buffers.length + "{%]dzd" + this.buffers.length * 2;
                Log2.log(message, 15, "{%]CE3");
                byte[][] grown = new byte[this.buffers.length * 2][];
                // All old slots were in use, so each is marked in use in the new flags. For
                // example, 4 slots grow to 8: slot 4 is returned and slots 5–7 stay null.
                this.inUse = new boolean[this.inUse.length * 2];

                for (int i = 0; i < this.buffers.length; ++i) {
                    grown[i] = this.buffers[i];
                    this.inUse[i] = true;
                }

                this.buffers = grown;
                this.inUse[index] = true;
                grown[index] = new byte[this.bufferSize];
                return this.buffers[index];
            }
        }
    }

    public BufferPool(int bufferSize) {
        this.bufferSize = bufferSize;
        this.buffers[0] = new byte[bufferSize];
    }

    public BufferPool() {
        // Default buffer size of 65536 bytes.
        this(65536);
    }
}
