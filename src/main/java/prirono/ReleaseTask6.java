package prirono;

public class ReleaseTask6 implements Runnable {

    @Override
    public void run() {
        // Only a suspended stream is released. The flag is cleared first, then any pending item
        // goes downstream.
        if (ThrottledStream.isSuspended(owner)) {
            ThrottledStream.setSuspended(owner, false);
            if (ThrottledStream.getPending(owner) != null) {
                owner.inner.setWriteHandler(ThrottledStream.getPending(owner));
            }
        }
    }

    ReleaseTask6(final ThrottledStream _owner) {
        owner = _owner;
    }

    final ThrottledStream owner;

}
