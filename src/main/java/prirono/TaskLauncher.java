package prirono;

import prirono.collections.util.RingDeque;

/**
 * Starts a {@link SourceList} over the given sources and hands it to a {@link HeaderApplier}.
 */
public class TaskLauncher implements TaskExecutor {
    final HttpLogSender factory;
    private final Url[] sources;
    private final RingDeque sink;

    @Override
    public void submit(Runnable l) {
        // Every call starts a new SourceList with a 60 second timeout. The listener, which carries
        // l, is added only after start().
        SourceList t2 = new SourceList(HttpLogSender.programOf(factory), sources);
        t2.setTimeout(60000);
        t2.start();

        t2.submit(new HeaderApplier(this, t2, sources, sink, l));
    }

    TaskLauncher(HttpLogSender hp1, Url[] j1, RingDeque y) {
        factory = hp1;
        sources = j1;
        sink = y;
    }

}
