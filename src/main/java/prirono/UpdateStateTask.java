/*
 * A scheduled action that copies a pending stream's open flag into ready. It then sets or clears
 * the stream as its transport's source to match, but only while the stream still has an owner.
 */
package prirono;

public final class UpdateStateTask extends ScheduledAction {

    final PendingStream stream;

    @Override
    void doRun() {
        stream.ready = stream.open;
    }

    @Override
    void afterRun() {
        if (stream.owner != null) {
            if (stream.ready) {
                this.stream.transport.setSource(stream);
            } else {
                this.stream.transport.clearSource(stream);
            }
        }
    }

    UpdateStateTask(final PendingStream pendingStream) {
        super(pendingStream.transport, pendingStream);
        this.stream = pendingStream;
    }

    @Override
    void beforeRun() {
    }

}
