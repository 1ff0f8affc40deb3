package prirono;

public class ProxyShutdownCallbackTask implements Runnable {
    final ProxyTask2 engine;
    private final Runnable task;

    /**
     * Logs the engine's name and description first, then passes the wrapped task to
     * ProxyTask2.dispatchRunnable.
     */
    public void run() {
        Log2.log(new StringBuilder("{%]/e1").append(engine.digestName)
                .append("{%]2NB").append(engine)
                        .append("{%]FDN").append(engine.describe()).toString(),
                15, "{%]lpW");
        ProxyTask2.dispatchRunnable(engine, task);
    }

    ProxyShutdownCallbackTask(ProxyTask2 engine, Runnable task) {
        this.engine = engine;
        this.task = task;
    }

}
