package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.Flag;
import prirono.util.StreamFactory;
import prirono.util.Runnables;
import prirono.util.Tag;

/**
 * Adds itself to the owner on construction and removes itself on its first status.
 */
public final class RegistrySubscription extends AbstractTerminable implements TerminationListener {
    private boolean closed;
    private final ObjectHashMap refs;
    private ListenerRegistry owner;
    Program source;
    private Session helper;

    public Runnable subscribe(HostName node, long delay, Tag tag)
    {
    TimedEntry entry = new TimedEntry(tag, delay);
    // The node actually claimed may be a child of node, not node itself.
    HostName child = this.helper.context.findNode(this.refs, node, entry);
    return Runnables.toRunnable(this.refs, child);
    }

    @Override
    public void onStatus(Outcome snapshot)
    {
     // The closed flag makes status handling happen once; later calls are ignored.
     if (!this.closed) {
        this.closed = true;
        this.helper.onStatus(snapshot.chain(this));
        this.owner.remove(this);
      }
    }

    public RegistrySubscription(ListenerRegistry base, Program program)
    {
     this.closed = false;

     this.refs = new ObjectHashMap();

     this.owner = base;
     this.source = program;
     this.helper = new Session(this.source, this.owner.cache);
     this.owner.add(this);
    }

    @Override
    public Program getScheduler() {
     return this.source;
    }

    public Runnable subscribeLater(HostName node, long delay, Flag flag) {
    Tag tag = StreamFactory.create(flag);
    return subscribe(node, delay, tag);
    }

    public Runnable subscribeNow(HostName node, Flag flag) {
     // Same as subscribeLater with zero delay.
     return subscribeLater(node, 0L, flag);
    }

    public boolean isClosed() {
    return this.closed;
    }

    public SessionClockFactory current() {
    return this.helper.newInvocation((Object[])null);
    }

    public DelegatingTask wrap(HostName root) {
    return new DelegatingTask(root, this);
    }
}
