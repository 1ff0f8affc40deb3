package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.StringFormat;

public abstract class ProxyTask2 extends TaskScheduler2 {
    public final RingDeque pendingQueue;
    private boolean proxyConfigured;
    protected final String digestName;
    private Runnable callback;

    /**
     * Warns on every call while proxyConfigured is false, and the constructor starts it at false.
     */
    protected final void checkProxyConfig() {
        if (!this.proxyConfigured) {
            this.timer.getContext().warn("noproxycnf", "noproxycnf");
        }
    }

    /**
     * True once the monitor has ended without success.
     */
    public final boolean isFailure() {
        return hasEnded() && !isConnected();
    }

    static void dispatchRunnable(ProxyTask2 task, Runnable runnable) {
        task.post(runnable);
    }

    /**
     * Tells this proxy when its sides may be written or read.
     */
    ReadySelector selector = new ReadySelector();

    /**
     * The side data is read from, and the side queued buffers are written to; null while unset.
     */
    DataChannel inbound;
    DataChannel outbound;

    /**
     * Set once read interest has been registered with the selector.
     */
    private boolean readRegistered;

    static RingDeque pendingOf(ProxyTask2 task) {
        return task.pendingQueue;
    }

    static boolean readRegisteredOf(ProxyTask2 task) {
        return task.readRegistered;
    }

    static void setReadRegistered(ProxyTask2 task, boolean registered) {
        task.readRegistered = registered;
    }

    /**
     * Writes the first queued buffer to the outbound side while the selector found handlers
     * ready. True when the whole buffer went out, so the caller pumps again.
     */
    boolean pump(RingDeque pending, int ready) {
        if (ready <= 0 || this.outbound == null || pending.isEmpty())
            return false;
        final prirono.util.ByteReader data = (prirono.util.ByteReader) pending.get(0);
        this.outbound.read(data);
        if (!data.isEmpty())
            return false;
        pending.removeFirst();
        return true;
    }

    protected ProxyTask2(Program program, String name, Runnable callback) {
        super(program);
        this.pendingQueue = new RingDeque();
        this.proxyConfigured = false;
        this.digestName = StringFormat.decapitalize(name);
        this.callback = callback;
        Log2.log((Object) ("{%]/Su" + this.digestName + "{%]2NB" + this), 15, "{%]lpW");
        // The shutdown task is scheduled during construction, so it already exists before a
        // subclass constructor body runs.
        enqueue(new ProxyShutdownCallbackTask(this, callback));
    }
}
