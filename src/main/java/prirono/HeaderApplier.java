package prirono;

import prirono.collections.util.RingDeque;

/**
 * Runs once the {@link SourceList} of a {@link TaskLauncher} is done: every source goes into the
 * sink once for each address its host resolved to, with that address as host. Sources whose host
 * resolved to nothing are left out. The launcher's task runs last.
 */
public class HeaderApplier implements Runnable {
    final TaskLauncher owner;
    private final SourceList list;
    private final Url[] sources;
    private final RingDeque sink;
    private final Runnable task;

    @Override
    public void run() {
        for (int i = 0; i < this.sources.length; i++) {
            final IpAddress[] addresses = this.list.lookup(this.sources[i].getHost());
            for (int j = 0; j < addresses.length; j++) {
                final Url resolved = new Url(this.sources[i]);
                resolved.setHost(addresses[j].formatAddress());
                this.sink.addLast(resolved);
            }
        }
        this.task.run();
    }

    HeaderApplier(TaskLauncher owner, SourceList list, Url[] sources, RingDeque sink, Runnable task) {
        this.owner = owner;
        this.list = list;
        this.sources = sources;
        this.sink = sink;
        this.task = task;
    }
}
