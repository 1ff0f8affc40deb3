package prirono;

/**
 * The read and write handlers a KeyedCallbackBase has set on one channel. It records itself in the
 * owner's handler map when created and takes both handlers off the channel on detach.
 */
final class TimeoutListener implements IntListener {
    final KeyedCallbackBase owner;
    final EventTarget target;
    Stoppable reader;
    Reloadable writer;

    TimeoutListener(final KeyedCallbackBase owner, final EventTarget target) {
        this.owner = owner;
        this.target = target;
        KeyedCallbackBase.getHandlers(owner).put(target, this);
    }

    /**
     * The progress listener of a ConnectionTest: every progress value goes on to the test's mode
     * listener, and the test's timeout starts over. It sits on no channel.
     */
    TimeoutListener(final ConnectionTest test) {
        this.owner = test;
        this.target = null;
    }

    @Override
    public void onValue(final int value) {
        final ConnectionTest test = (ConnectionTest) owner;
        if (ConnectionTest.getMode(test) != null) {
            ConnectionTest.getMode(test).onValue(value);
        }
        if (ConnectionTest.getTimeoutTask(test) != null) {
            test.timer.schedule(10000L, ConnectionTest.getTimeoutTask(test));
        }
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
