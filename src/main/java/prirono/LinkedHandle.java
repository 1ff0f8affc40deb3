package prirono;

import prirono.util.RingBuffer;

/**
 * Wraps a {@link ByteSource} and adds what it reads to the queue of its
 * {@link WrappedChannel}.
 */
public final class LinkedHandle implements ByteSource {
    final WrappedChannel owner;
    final ByteSource delegate;

    @Override
    public RingBuffer view() {
        // Relinks itself to the owner before every read. Non-null results are added to the owner's
        // queue and still returned.
        WrappedChannel.link(owner, this);
        RingBuffer x = delegate.view();
        if (x != null) {
            WrappedChannel.queueOf(owner).sealOutgoing(x);
        }
        return x;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash depend only on delegate, so handles over the same source are equal
        // even with different owners.
        return o instanceof LinkedHandle &&
                delegate.equals(((LinkedHandle) o).delegate);
    }

    LinkedHandle(WrappedChannel c1, ByteSource tr) {
        owner = c1;
        WrappedChannel.link(c1, this);
        delegate = tr;
    }

    @Override
    public String toString() {
        return "(" + delegate + ")";
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }
}
