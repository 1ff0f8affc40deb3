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
        return isReady() && !isConnected();
    }

    static void dispatchRunnable(ProxyTask2 task, Runnable runnable) {
        task.post(runnable);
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
        enqueue(new ShutdownTask3(this, callback));
    }
}
