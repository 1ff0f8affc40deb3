package prirono;

import prirono.util.RingBuffer;

public class LimitedReadWatcher implements Stoppable {

    @Override
    public void onReadyToRead() {
        // When a handler is present, it alone is resumed.
        if (LimitedStream.handlerOf(owner) != null) {
            LimitedStream.handlerOf(owner).onReadyToRead();
        } else {
            if (LimitedStream.isFinished(owner)) {
                // The finished flag is cleared before probing. A negative result from a
                // zero-length read ends the stream: it resumes, then reports 40001.
                LimitedStream.setFinished(owner, false);
                if (LimitedStream.sourceOf(owner).readLimited(lock, 0) < 0) {
                    LimitedStream.unwatchReadableOf(owner, LimitedStream.sourceOf(owner), this);
                    LimitedStream.applyStateOf(owner, 40001);
                    return;
                }
            }
            LimitedStream.unwatchReadableOf(owner, LimitedStream.sourceOf(owner), this);
        }
    }

    LimitedReadWatcher(final LimitedStream _source) {
        owner = _source;
        lock = new RingBuffer();
    }

    final LimitedStream owner;

    private final RingBuffer lock;

}
