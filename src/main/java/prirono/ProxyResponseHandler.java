/*
 * Acts on the cached HTTP response of the poller behind a PollingReader. A 200 runs the success
 * callback. A 204 submits the reader's error task, closes the poller and calls
 * PeerSession.stopPrimary on the reader's owner. Any other status logs the response, up to 256
 * bytes of its body and the poller and owner descriptions, then sets state 40104.
 */
package prirono;

public class ProxyResponseHandler
implements Runnable {
    final PollingReader owner;
    private final Runnable onSuccess;

    @Override
    public void run() {
        HttpResponse response = PollingReader.getPoller(this.owner).getCacheEntry();
        if (response.getStatusCode() == 200) {
            this.onSuccess.run();
            return;
        }
        if (response.getStatusCode() == 204) {
            PollingReader.getPoller(this.owner).submit(PollingReader.getErrorTask(this.owner));
            PollingReader.getPoller(this.owner).close();
            PeerSession.stopPrimary(PollingReader.getOwner(this.owner));
            return;
        }
        Log2.log(new StringBuilder("{%]oJJ\n").append((Object) response).append("\n{%]02O").append(PollingReader.getPoller(this.owner).describe()).toString(), 10, "{%]kIw");
        Log2.log(new StringBuilder("{%]zT2\n").append(response != null ? response.getBodyStream().head(256).asUtf8String() : "").append("\n{%]02O").append(PollingReader.getOwner(this.owner).describe()).toString(), 10, "{%]kIw");
        PollingReader.applyStateOf(this.owner, 40104);
    }

    ProxyResponseHandler(PollingReader worker, Runnable runnable) {
        this.owner = worker;
        this.onSuccess = runnable;
    }
}
