/*
 * Ties a RequestHandler to an AtomicFileWriter and registers itself as that handler's listener.
 * Under the writer's lock, onStatus, while isInProgress(), records code 40004 and the outcome, and
 * complete marks the writer closed; both drop the request from the writer's tasks.
 */
package prirono;

public final class RequestCallback extends StatusHolder implements ProtocolListener2 {
    final RequestHandler request;
    private final AtomicFileWriter owner;

    @Override
    public void onStatus(Outcome outcome) {
        if (isInProgress()) {
            synchronized (this.owner.lock) {
                this.code = 40004;
                this.value = outcome;
                this.owner.tasks.removeKey(this.request);
            }
        }
    }

    RequestCallback(AtomicFileWriter writer, Program program, MarkerInterface marker) {
        this.owner = writer;
        this.request = new RequestHandler(program, marker);
        this.request.withHandler(this);
    }

    void complete() {
        synchronized (this.owner.lock) {
            this.owner.tasks.removeKey(this.request);
            this.owner.closed = true;
        }
    }
}
