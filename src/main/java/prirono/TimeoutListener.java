package prirono;

/**
 * The read and write handlers a KeyedCallbackBase has set on one channel. It records itself in the
 * owner's handler map when created and takes both handlers off the channel on detach.
 */
final class TimeoutListener {
    final KeyedCallbackBase owner;
    final EventTarget target;
    Stoppable reader;
    Reloadable writer;

    TimeoutListener(final KeyedCallbackBase owner, final EventTarget target) {
        this.owner = owner;
        this.target = target;
        KeyedCallbackBase.getHandlers(owner).put(target, this);
    }

    void detach() {
        if (reader != null) {
            ((ChannelHandle) target).clearReadHandler(reader);
            reader = null;
        }
        if (writer != null) {
            ((DataChannel) target).clearWriteHandler(writer);
            writer = null;
        }
    }
}
