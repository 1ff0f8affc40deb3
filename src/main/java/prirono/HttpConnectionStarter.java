package prirono;

import prirono.util.RingBuffer;

/**
 * Creates the request handler for the owner and starts it.
 */
public class HttpConnectionStarter implements Runnable {

    final HttpClientRequest owner;
    private final ResultFuture result;
    private final ContainerNode container;
    private final RingBuffer buffer;

    @Override
    public void run() {
        this.owner.activeConnection = new PooledHttpConnection(result, container);
        // Each new handler clears keepAlive on owner.
        this.owner.keepAlive = false;
        // The handler is bound to owner's sink before it listens or setup finishes.
        this.owner.activeConnection.sendRequest(HttpClientRequest.getRequestBytes(this.owner));
        // Without a buffer, setup finishes at once; with one, the handler listens on owner.
        if (this.buffer == null) {
            HttpClientRequest.finishSetup(this.owner);
        } else {
            this.owner.activeConnection.listen(this.owner);
        }
    }

    HttpConnectionStarter(final HttpClientRequest owner, final ResultFuture result,
                   final ContainerNode container,
                   final RingBuffer buffer) {
        this.owner = owner;
        this.result = result;
        this.container = container;
        this.buffer = buffer;
    }
}
