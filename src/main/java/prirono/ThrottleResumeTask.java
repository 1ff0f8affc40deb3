package prirono;

public class ThrottleResumeTask implements Runnable {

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

    ThrottleResumeTask(final ThrottledStream _owner) {
        owner = _owner;
    }

    final ThrottledStream owner;

}
