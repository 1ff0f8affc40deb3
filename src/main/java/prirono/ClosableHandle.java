package prirono;

/**
 * doStart does nothing, and closed is final and always false.
 */
public final class ClosableHandle extends SingleStartService {
    RangeComparer handle;
    public final boolean closed;

    @Override
    public final void doStart() {
    }

    public ClosableHandle() {
        closed = false;
    }
}
