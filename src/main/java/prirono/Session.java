package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.MultiValueMap;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RingDeque;
import prirono.util.IdPool;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;

/**
 * Tracks bound listeners, their routes by argument, pending transfers, and a tracker array that is
 * replaced, never edited in place.
 */
public final class Session extends AbstractTerminable {

    final IdPool ids = new IdPool();
    final ObjectSet listeners = new ObjectSet();
    final MultiValueMap routes = new MultiValueMap();
    final ObjectSet closeListeners = new ObjectSet();

    MinMaxTracker[] children = new MinMaxTracker[0];
    private final ObjectSet pending = new ObjectSet();
    Program owner;
    public final ReferenceTree context;

    public Session(Program owner, ReferenceTree context) {
        this.owner = owner;
        this.context = context;
        // Held on the context root until onStatus releases it.
        context.root.startAll(this);
    }

    /**
     * Each argument routes to this listener, so one listener may sit under several keys. unbind
     * removes each of them.
     */
    HostName bind(CounterSetter act, HostName ctx) {
        HostName v2 = context.acquire(ctx);
        listeners.add(act);
        if (act.args != null) {
            for (int i = 0; i < act.args.length; i++) {
                routes.put(act.args[i], act);
            }
        }
        for (CollectionCursor itor = pending.iterator4(); itor.hasNext();) {
            TransferStream rpc = (TransferStream) itor.next();
        }
        return v2;
    }

    void unbind(CounterSetter act) {
        for (CollectionCursor itor = pending.iterator4(); itor.hasNext();) {
            TransferStream rpc = (TransferStream) itor.next();
        }
        context.release(act.target);
        listeners.removeKey(act);
        if (act.args != null) {
            for (int i = 0; i < act.args.length; i++) {
                // Every route added by bind must still be present, or the state check fails.
                Preconditions.checkState(routes.removeEntry(act.args[i], act));
            }
        }
    }

    /**
     * Building a new array keeps the one already handed to listeners unchanged. The new tracker is
     * then applied to listeners.
     */
    void attach(TransferStream rpc, MinMaxTracker target) {
        pending.add(rpc);
        if (target != null) {
            MinMaxTracker[] v = new MinMaxTracker[children.length + 1];
            System.arraycopy(children, 0, v, 0, children.length);
            v[v.length - 1] = target;
            children = v;
            notifyChildren(target);
        }
    }

    /**
     * Sends the stream one Envelope with the current value of every bound listener. It stays the
     * stream's hint until the stream's first regular batch withdraws it.
     */
    void flush(TransferStream rpc, MinMaxTracker target) {
        Envelope snapshot = new Envelope();
        for (CollectionCursor itor = listeners.iterator4(); itor.hasNext();) {
            TransferStream.emitFor(rpc, snapshot, (CounterSetter) itor.next());
        }
        TransferStream.sinkOf(rpc).write(snapshot);
        TransferStream.setHint(rpc, snapshot);
    }

    void detach(TransferStream rpc, MinMaxTracker target) {
        pending.removeKey(rpc);
        if (target != null) {
            int i;
            for (i = 0; i < children.length; i++) {
                // Only the first equal tracker is removed. If none matches, the call logs and
                // returns, with pending already updated.
                if (children[i].equals(target)) {
                    break;
                }
            }
            if (i == children.length) {
                Log2.log((Object) "{%]LCl", 5, "{%]A6X");
                return;
            }
            MinMaxTracker[] v = new MinMaxTracker[children.length - 1];
            System.arraycopy(children, 0, v, 0, i);
            // Example: 4 trackers with i = 1 copy index 0, then move indexes 2 and 3 into 1 and 2.
            System.arraycopy(children, i + 1, v, i, v.length - i);
            children = v;
            notifyChildren(null);
        }
    }

    /**
     * The parameter shadows the field. Every StampedValueNode gets the whole field array, and only
     * a non-null new tracker is applied.
     */
    private void notifyChildren(MinMaxTracker children) {
        for (CollectionCursor itor = listeners.iterator4(); itor.hasNext();) {
            CounterSetter act = (CounterSetter) itor.next();
            if (act instanceof StampedValueNode) {
                StampedValueNode lua = (StampedValueNode) act;
                lua.slots = this.children;
                if (children != null) {
                    lua.applyTo(children);
                }
            }
        }
    }

    /**
     * Releases the root first. Remaining listeners are closed through a copy of the set. The log
     * level is 10 while the owner is stopping and 5 otherwise.
     */
    public void onStatus(Outcome error) {
        context.root.cancelAll(this);
        if (!(listeners.isEmpty() && routes.isEmpty())) {
            Log2.log((Object) ("{%]RER{%]R2+" + StringFormat.describe(listeners)), (owner.isStopping()) ? 10 : 5, "{%]A6X");
            ListenerUtil.closeGroup(new RingDeque(listeners), error.chain(this));
        }
    }

    /**
     * Takes a fresh channel id from the session's pool for a component socket.
     */
    static int getChannelOf(Session s) {
        return s.ids.allocate();
    }

    /**
     * A task that ends the session on its program, with the given key as the reason.
     */
    static Runnable createWrapper(final Session s, final KeyedValue reason) {
        return new Runnable() {
            @Override
            public void run() {
                s.onStatus(Outcome.create(s, reason));
            }
        };
    }

    public SessionClockFactory newInvocation(Object[] args) {
        return new SessionClockFactory(this, args);
    }
}
