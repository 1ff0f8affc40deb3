/*
 * Multiplexes many FramedChannels over one underlying FramedChannel for a route, each keyed by a
 * short id in pendingMap. handle reads two shorts from each incoming frame and hands the frame to
 * the channel registered under the second, or answers or drops it when none is. nextId picks an id
 * unused in pendingMap and in the two batches of recently removed ids. removeChannel retires ids
 * into those batches and submits flushTask once the last channel is gone. drainChannels empties
 * the map and closes the underlying channel. The outbound constructor wraps an existing channel,
 * while the inbound one lets run create it later on the timer. lock guards the map, the batches
 * and lookupKey.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.ObjectSet;
import prirono.util.DurationFormat;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

public final class OctogramSession extends PendingRunner implements Listener, Runnable {
    FramedChannel current;
    /**
     * Short id to registered channel; read and changed only under lock.
     */
    private final ObjectHashMap pendingMap;
    private final Monitor lock;
    /**
     * Reused probe key, so map lookups need no allocation; touched only under lock.
     */
    private final ShortKey lookupKey;
    /**
     * Ids of removed channels. At 256 it becomes fullBatch and the previous fullBatch is dropped,
     * so an id can be handed out again only after two rotations.
     */
    private ObjectSet activeBatch;
    private ObjectSet fullBatch;
    public final Runnable flushTask;
    private final SocketSystem manager;
    private final ChannelAddress route;
    private final boolean outbound;

    private FramedChannel[] drainChannels(boolean checkIdle) {
        FramedChannel[] result = null;
        int delay = 0;
        // Lock order is manager.errorTag, then this.lock.
        synchronized (this.manager.errorTag) {
            FramedChannel[] channels;
            synchronized (this.lock) {
                // The idle path gives up with null while channels are still registered.
                if (checkIdle && !this.pendingMap.isEmpty()) {
                    return result;
                }
                ObjectHashMap map = this.pendingMap;
                channels = new FramedChannel[this.pendingMap.size()];
                map.copyValues(channels);
                // On the idle path the map is already empty here, so returning early in the delay
                // branch below loses nothing.
                this.pendingMap.clear();
            }
            // If the underlying channel reports a positive delay for now, flushTask is rescheduled
            // after it and null is returned without closing.
            if (checkIdle && (delay = this.current.sizeFor(this.timer.nowMillis())) > 0) {
                if (this.manager.config.logEnabled) {
                    Log2.log((Object) ("{%]o5W" + this.route + "{%]M5W" + DurationFormat.detailedString(delay)), 15, "{%]ZSx");
                }
                this.timer.schedule((long) delay, this.flushTask);
                return result;
            }
            // The route is removed from manager.closed only if it still maps to this session, so a
            // newer session for the route stays.
            if (this.manager.closed.transform(this.route) == this) {
                this.manager.closed.remove(this.route);
            }
            this.state = 10007;
            if (this.current != null) {
                this.current.close();
            }
            // Called with checkIdle false, this point is always reached, so the result is never
            // null; it holds the channels that were still registered.
            result = channels;
        }
        return result;
    }

    /**
     * Registration proceeds only when isInProgress() is true; otherwise it logs and returns false. The
     * id is cast to short, so 65537 becomes 1.
     */
    boolean addChannel(int id, FramedChannel channel, boolean replace) {
        boolean added = false;
        if (!this.isInProgress()) {
            Log2.log((Object) ("{%]tKj" + this.route), 5, "{%]ZSx");
        } else {
            ShortKey key = new ShortKey();
            key.key = (short) id;
            String str;
            synchronized (this.lock) {
                // A duplicate id without replace is logged and refused, and the existing channel
                // stays; with replace the new channel overwrites it and the log gets the "Re-"
                // prefix.
                if (this.pendingMap.containsKey(key)) {
                    if (!replace) {
                        Log2.log((Object) ("{%]K8Y" + this.route + "{%]ZAC" + id + "{%]W1u"), 10, "{%]ZSx");
                        return added;
                    }
                    str = "Re-";
                } else {
                    str = "";
                }
                this.pendingMap.put(key, channel);
            }
            if (this.manager.config.logEnabled) {
                Log2.log((Object) (new StringBuilder(String.valueOf(str)).append("{%]uXq").append(id).append("{%]ao5").append(this.route).toString()), 15, "{%]ZSx");
            }
            // The enqueue happens outside the lock.
            channel.enqueueNamed(this, "octogram");
            added = true;
        }
        return added;
    }

    OctogramSession(ConnectionContext context, FramedChannel channel) {
        super(context.config);
        this.current = null;
        this.pendingMap = new ObjectHashMap();
        this.lock = Monitor.monitorOf(this);
        this.lookupKey = new ShortKey();
        this.activeBatch = new ObjectSet();
        this.fullBatch = new ObjectSet();
        this.flushTask = new ConnectionTimeoutTask(this);
        this.manager = context.owner;
        this.route = channel.getRequest();
        this.current = channel;
        this.outbound = true;
        channel.setHandler((Listener) this);
        this.attach(this.current);
        this.current.setConnectHandler((Runnable) this);
        this.current.setCloseHandler((Runnable) this);
    }

    OctogramSession(ConnectionContext context, ChannelAddress route) {
        super(context.config);
        this.current = null;
        this.pendingMap = new ObjectHashMap();
        this.lock = Monitor.monitorOf(this);
        this.lookupKey = new ShortKey();
        this.activeBatch = new ObjectSet();
        this.fullBatch = new ObjectSet();
        this.flushTask = new ConnectionTimeoutTask(this);
        this.manager = context.owner;
        this.route = route;
        this.outbound = false;
        this.timer.submit(this);
    }

    @Override
    protected Object transform(int i, Object o) {
        int i2 = 0;
        this.timer.cancel(this.flushTask);
        // checkIdle is false, so the underlying channel is closed and a non-null array comes back.
        FramedChannel[] drainChannels = this.drainChannels(false);
        Log2.log((Object) ("{%]o5W" + this.route + "{%]f6F" + o), 15, "{%]ZSx");
        Object transform = super.transform(i, o);
        this.setState(i, transform);
        if (drainChannels.length != 0) {
            // One error object is built and passed to every drained channel.
            KeyedValue error = ProxyError.wrapNamed(this, "octogram");
            while (i2 < drainChannels.length) {
                drainChannels[i2].failWith(error);
                ++i2;
            }
        }
        return transform;
    }

    @Override
    public void handle(PooledFrame frame) {
        short value;
        short s;
        try {
            // The frame starts with two shorts: s, then value, the channel id. A frame too short
            // for both is recycled and dropped.
            s = frame.getReceiveBuffer().readShort();
            value = frame.getReceiveBuffer().readShort();
        } catch (EndOfInputException ex) {
            if (this.manager.config.logEnabled) {
                Log2.log("{%]AsH" + frame + "{%]3lC", null, 15, "{%]ZSx");
            }
            frame.recycle();
            return;
        }
        FramedChannel channel;
        synchronized (this.lock) {
            this.lookupKey.key = value;
            channel = (FramedChannel) this.pendingMap.transform(this.lookupKey);
        }
        if (channel == null) {
            if (frame.getReceiveBuffer().isEmpty()) {
                // An unknown id with no payload is dropped; id 9 is logged even when logging is
                // off.
                if (value == 9) {
                    Log2.log((Object) ("{%]uay" + frame + "{%]a7a" + s + "{%]ZAR"), 15, "{%]ZSx");
                } else if (this.manager.config.logEnabled) {
                    Log2.log("{%]jn1" + frame + "{%]+Ta" + value, null, 15, "{%]ZSx");
                }
                frame.recycle();
            } else {
                if (this.manager.config.logEnabled) {
                    Log2.log("{%]lyF" + frame + "{%]+Ta" + value, null, 15, "{%]ZSx");
                }
                // An unknown id with payload is answered on the same buffer: the underlying
                // channel's header, then the shorts in swapped order. For s = 5 and value = 12,
                // the reply carries 12 then 5.
                final RingBuffer buffer = frame.getReceiveBuffer();
                buffer.clear();
                this.current.writeHeader(buffer);
                buffer.writeShort(value);
                buffer.writeShort(s);
                frame.writeAll(buffer);
                frame.recycle();
            }
        } else {
            // For a known id the frame is rebound to that channel, value and s are written back in
            // that order, and the frame is attached to it.
            frame.session = channel;
            frame.cachedKey = null;
            frame.sendBuffer.writeShort(value);
            frame.sendBuffer.writeShort(s);
            frame.attach(channel);
        }
    }

    int nextId(boolean requireOutbound, final ShortIdGenerator generator) {
        int key = 0;
        // Returns 0 when an outbound session is required but this one is inbound.
        if (requireOutbound && !this.outbound) {
            return key;
        }
        synchronized (this.lock) {
            // No id is issued once the map and both batches together hold 21834 entries; 0 is
            // returned.
            if (this.pendingMap.size() + this.activeBatch.size() + this.fullBatch.size() >= 21834) {
                Log2.log((Object) ("{%]92V" + this.route + "{%]wRH"), 138, "{%]ZSx");
                return key;
            }
            // Starts from the generator's current id and advances past every id still in the map
            // or in either batch.
            this.lookupKey.key = generator.current();
            while (this.pendingMap.containsKey(this.lookupKey) || this.activeBatch.containsKey(this.lookupKey) || this.fullBatch.containsKey(this.lookupKey)) {
                this.lookupKey.key = generator.nextNonReserved();
            }
            key = this.lookupKey.key;
        }
        return key;
    }

    @Override
    public void run() {
        // The first run, submitted by the inbound constructor, creates and wires the underlying
        // channel. Later runs come from its connect and close handlers.
        if (this.current == null) {
            this.current = this.route.createConfigured(this.timer.getConnectionContext(), this);
            this.attach(this.current);
            this.current.setConnectHandler((Runnable) this);
            this.current.setCloseHandler((Runnable) this);
        } else if (this.isInProgress()) {
            if (this.current.hasEnded()) {
                this.adoptResult((StateReader) this.current, "octogram-base");
            } else if (this.current.isActive()) {
                this.activate();
                Object[] values;
                int n;
                synchronized (this.lock) {
                    values = this.pendingMap.valuesArray();
                    n = 0;
                }
                for (; n < values.length; n++) {
                    ((FramedChannel) values[n]).enqueueNamed(this, "octogram");
                }
            }
        }
    }

    void removeChannel(int key, FramedChannel channel) {
        if (this.manager.config.logEnabled) {
            Log2.log((Object) ("{%]RgO" + key + "{%]ao5" + this.route), 15, "{%]ZSx");
        }
        // Cast to short as in addChannel, so 65537 matches id 1.
        final short n = (short) key;
        synchronized (this.lock) {
            this.lookupKey.key = n;
            // Nothing is removed unless this exact channel object is the one registered.
            if (this.pendingMap.transform(this.lookupKey) != channel) {
                if (this.manager.config.logEnabled) {
                    Log2.log((Object) (channel + "{%]gDF" + this.pendingMap.transform(this.lookupKey)), 15, "{%]ZSx");
                }
                return;
            }
            // The map's stored key goes into the batch, not lookupKey, which is reused.
            this.activeBatch.add(this.pendingMap.getStoredKey(this.lookupKey));
            this.pendingMap.remove(this.lookupKey);
            if (this.activeBatch.size() >= 256) {
                this.fullBatch = this.activeBatch;
                this.activeBatch = new ObjectSet();
            }
            // flushTask is submitted only after the last channel is removed, and outside the lock.
            if (!this.pendingMap.isEmpty()) {
                return;
            }
        }
        this.timer.submit(this.flushTask);
    }

    static FramedChannel[] drainChannelsOf(OctogramSession session, boolean checkIdle) {
        return session.drainChannels(checkIdle);
    }

    /**
     * Whether a channel is registered under the id; like addChannel, the id is cast to short.
     */
    private boolean isChannelOpen(int n) {
        synchronized (this.lock) {
            this.lookupKey.key = (short) n;
            return this.pendingMap.containsKey(this.lookupKey);
        }
    }

    static boolean isChannelActive(OctogramSession session, int n) {
        return session.isChannelOpen(n);
    }
}
