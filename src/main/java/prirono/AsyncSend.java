package prirono;

public class AsyncSend implements Runnable {
    final AbstractChannel owner;

    private final TaskQueue queue;
    private final String name;
    private final boolean withData;

    AsyncSend(AbstractChannel a1, TaskQueue dr1, String s,
            boolean z) {
        owner = a1;
        queue = dr1;
        name = s;
        withData = z;
    }

    @Override
    public void run() {
        // A PrironoException from resolving or delivering is dropped, and the task then ends.
        // Route info is passed only when withData is set.
        try {
            AbstractChannel.applyResult(owner,
                    AbstractChannel.resolveResult(queue, name),
                    withData ? queue.getRouteInfo() : null);
        } catch (PrironoException pe) {
        }
    }
}
