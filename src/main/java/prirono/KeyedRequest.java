package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.MapCollection;

/**
 * A channel keyed by an index on top of an inner channel.
 */
public abstract class KeyedRequest extends ChannelAddress {
    final public ChannelAddress inner;
    public final int index;

    @Override
    protected final boolean isCompatible(ConnectionContext c, ChannelAddress o) {
        boolean r = false;
        if (o instanceof KeyedRequest) {
            KeyedRequest o1 = (KeyedRequest) o;
            if (index == o1.index && inner.isCompatible(c, o1.inner)) {
                r = true;
            }
        }
        return r;
    }

    /**
     * Under owner.errorTag, scans owner.pending from the tail for an entry compatible with inner
     * whose RegisteredChannel is available. The first such result goes to b. If none is found, a
     * ForwardChannel is created and acquisition is started outside the lock.
     */
    private void resolveOrSchedule(ResultHandler4 b, ConnectionContext c,
            ConnectionType type) {

        SocketSystem owner = c.owner;
        FramedChannel t;
        ConnectionAttempt tuning;

        synchronized (owner.errorTag) {
            BidirectionalIterator nodes = owner.pending.last();
            while (true) {
                if (!nodes.hasNext()) {
                    t = null;
                } else {
                    ChannelAddress old = (ChannelAddress) nodes.next();
                    if (!inner.isCompatible(c, old)) {
                        // Incompatible or unavailable entries are skipped. The loop ends only with
                        // a usable result or once the iterator is exhausted, and tuning is read
                        // while the lock is still held.
                        continue;
                    }
                    Log2.log((Object) ("{%]HAE"
                            + old
                            + "{%]dn1"
                            + this), 15, "{%]ZSx");
                    MultiSlotChannel bx = (MultiSlotChannel) nodes.currentValue();
                    // A negative index builds a PrefixedGram, and zero or more builds a
                    // ThresholdGridgram. rebind follows the same rule.
                    KeyedRequest rq2 = index < 0 ? new PrefixedGram(
                            index, old) : new ThresholdGridgram(index, old);
                    t = new RegisteredChannel(c.config, rq2, bx, 4, null);
                    
                    if (!t.isAvailable()) {
                        continue;
                    }
                }
                tuning = owner.tuning;
                break;
            }
        }
        if (t != null) {
            b.handleResult(t);
        } else {
            ConnectionAttempt wrapped = new ForwardChannel(this,
                    tuning, inner, c.parent, type);
            wrapped.tryAcquire(c.config.wrap(new SocketStartTask(this, wrapped, b, c,
                    type)));
        }
    }

    @Override
    public final FramedChannel createBase(ConnectionContext c) {
        if (c.owner.config.logEnabled) {
            Log2.log((Object) ("{%]rN1" + this),
                    15, "{%]ZSx");
        }
        ChannelAddress inner2 = inner.rebind(Transformer2.limitedFlow);
        
        synchronized (c.owner.errorTag) {
            Object o = c.owner.pending.transform(inner2);
            MultiSlotChannel q;
            if (o instanceof MultiSlotChannel) {
                q = (MultiSlotChannel) o;
            } else {
                q = new MultiSlotChannel(c.parent, inner2);
                c.owner.pending.put(inner2, q);
            }
            return new RegisteredChannel(c.config, this, q, 3, null);
        }
    }

    /**
     * For example, hashCode 5 and index 2 give (2 << 8) + 5 + 19730813 = 19731330. Large values
     * wrap around silently.
     */
    static int hashPair(int hashCode, int hashCode2) {
        return (hashCode2 << 8) + hashCode + 19730813;
    }

    KeyedRequest(int index, ChannelAddress poolFilter, MapCollection configNode) {
        super(configNode);
        inner = poolFilter;
        this.index = index;
    }

    @Override
    final public int hashCode() {
        return hashPair(inner.hashCode(),
                index);
    }

    @Override
    public final ChannelAddress rebind(Transformer2 t) {
        ChannelAddress pool2 = t.applyToChannel(inner);
        MapCollection config2 = t.reconcile(this);
        ChannelAddress r = this;
        if (pool2 != inner || config2 != attributes) {
            r = index < 0 ? new PrefixedGram(index, pool2,
                    config2) : new ThresholdGridgram(index, pool2,
                    config2);
        }
        return r;
    }

    @Override
    final public boolean accepts(Object o) {
        boolean r = false;
        if (o instanceof KeyedRequest) {
            KeyedRequest r1 = (KeyedRequest) o;
            r = index == r1.index && inner.equals(r1.inner);
        }
        return r;
    }

    @Override
    final public ResultHandler4 createRequest(ConnectionContext c,
            ConnectionType type) {
        if (c.owner.config.logEnabled) {
            Log2.log((Object) ("{%]Z1I" + this),
                    15, "{%]ZSx");
        }
        ResultHandler4 b = new ResultHandler4(c, this);
        // A null type fails at once with code 40027, before any search.
        if (type == null) {
            b.applyState(40027);
            return b;
        }
        resolveOrSchedule(b, c, type);
        return b;
    }

    @Override
    public final ConfigNode getParent() {
        return inner;
    }

    /**
     * Lets other classes rerun the lookup for an existing ResultHandler4.
     */
    static void dispatchFrom(KeyedRequest l, ResultHandler4 t, ConnectionContext c,
            ConnectionType z1) {
        l.resolveOrSchedule(t, c, z1);
    }
}
