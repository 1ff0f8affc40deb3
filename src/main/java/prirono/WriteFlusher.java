/*
 * Scheduled task that drives a ByteBufferWriter while no partial write is in progress: it calls
 * the registered handler's reload in a loop, or, with no handler, pushes pending data out through
 * flushPending.
 */
package prirono;

public class WriteFlusher extends DelayedTask {
    @Override 
    protected void execute() {
        if (ByteBufferWriter.writtenOf(owner) < 0) {
            if (ByteBufferWriter.handlerOf(owner) != null) {
                do {
                    ByteBufferWriter.setFlushed(owner, false);
                    final Reloadable tmpHandler = ByteBufferWriter.handlerOf(owner);
                    // the handler may call back into the owner and replace or clear itself
                    tmpHandler.reload();
                    // A reload that left flushed clear and kept the same handler made no progress;
                    // that handler is logged and dropped so the loop ends.
                    if (!ByteBufferWriter.isFlushed(owner) && tmpHandler == ByteBufferWriter.handlerOf(owner)) {
                        Log2.log("{%]MFv" + tmpHandler + "{%]bnR" + this + "{%]vbJ", 5, "{%]zNP");
                        ByteBufferWriter.setHandlerOf(owner, null);
                    }
                } while (ByteBufferWriter.handlerOf(owner) != null && ByteBufferWriter.writtenOf(owner) < 0);
                ByteBufferWriter.scheduleFlushOf(owner);
                return;
            } else {
                ByteBufferWriter.flushPendingOf(owner, false);
            }
        }
    }

    WriteFlusher(final ByteBufferWriter owner, final TaskQueue3 timer, final int priority) {
        super(timer, priority);
        this.owner = owner;
    }

    final ByteBufferWriter owner;
}
