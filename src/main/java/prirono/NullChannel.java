package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Channel with no peer: reads discard bytes, readLimited always returns -1, and the buffer limit
 * is fixed at 1000.
 */
public final class NullChannel extends AbstractReader {
    private ContainerNode local;
    private ContainerNode remote;

    @Override
    protected void onStart() {
        // The read loop starts only when a receiver is attached.
        if(this.readHandler != null) {
            this.program.enqueue(new ReadLoop(this));
        }

    }

    @Override
    public int readInto(ByteReader reader, int count) {
        // A failed channel consumes nothing. Otherwise it skips count bytes and returns how many
        // were skipped.
        return this.isFinished()?0:(int)reader.skip((long)count);
    }

    @Override
    public ContainerNode getRemote() {
        return this.remote;
    }

    @Override
    protected void onFinish() {
        // Writing EOF to a running channel fails it with 40103.
        if(this.isInProgress()) {
            this.program.enqueue(this.failTask(40103, "Null shutdown because EOF was written"));
        }

    }

    @Override
    public Object getOption(int option, Object argument) {
        // Option 14 answers TRUE; all other options return null.
        return option == 14?Boolean.TRUE:null;
    }

    @Override
    public int readLimited(RingBuffer data, int limit) {
        return -1;
    }

    @Override
    public int available() {
        return 1000;
    }

    @Override
    public String toString() {
        return "NullChannel " + this.local + " --> " + this.remote;
    }

    public NullChannel(Program program, KeyedValue status, ContainerNode local, ContainerNode remote) {
        super(program);
        this.local = local;
        this.remote = remote;
        this.adoptOutcome(status);
    }

    public NullChannel(Program program, KeyedValue status) {
        // Both ends default to NULL_STREAM.
        this(program, status, NullStream.NULL_STREAM, NullStream.NULL_STREAM);
    }

    @Override
    public ContainerNode getLocal() {
        return this.local;
    }
}
