/*
 * Keeps a set of ProtocolOptions channels for a Dispatcher session and decides whether a new
 * HostPort2 item is accepted. begin installs a ConnectionListener as the session listener and
 * submits a CounterDecrementTask. acceptItem accepts outright when hasEnoughPeers finds enough
 * usable channels, rejects while fewer than three retries have been recorded, and otherwise
 * accepts but queues the item in the pending set and raises the counter. Helper classes read and
 * change counter, retry count, pending set, handler and session through the static accessors.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;
import prirono.util.xml.AbstractXmlNode;

public final class ChannelManager extends SequentialTaskRunner implements RoutingSource {
    private int retryCount;
    private final ObjectSet channels;
    /**
     * Starts at 1; acceptItem raises it by one for each item it queues, and setCounter overwrites
     * it.
     */
    private int counter;
    private final ObjectSet pending9;
    private final ObjectCallback handler;
    private final Dispatcher session;
    private final IpAddress factory;
    private final CoalescingScheduledTask scheduledTask;

    /**
     * Scans a snapshot of the channels and stops early: an item with flag 6 or 7 but without flag
     * 16 returns true at once, and so do two counted items of any kind. For example, [flag 0, flag
     * 0 and 16] counts one plain and one flagged, so the scan returns true at the second item. An
     * empty set returns false.
     */
    private boolean hasEnoughPeers() {
        final ProtocolOptions[] items = this.getItems();
        int i = 0;
        int plainCount = 0;
        int flaggedCount = 0;
        int specialCount = 0;
        while (i < items.length) {
            if (items[i].hasOptionFlag(6) || items[i].hasOptionFlag(7)) {
                if (!items[i].hasOptionFlag(16)) {
                    return true;
                }
                ++specialCount;
            } else if (items[i].hasOptionFlag(0)) {
                if (items[i].hasOptionFlag(16)) {
                    ++flaggedCount;
                } else {
                    ++plainCount;
                }
            }
            if (specialCount + flaggedCount + plainCount >= 2) {
                return true;
            }
            ++i;
        }
        return false;
    }

    static void setCounter(final ChannelManager manager, final int counter) {
        manager.counter = counter;
    }

    /**
     * The manager follows a connector it started: the connector ends with it.
     */
    static void setChannel(final ChannelManager manager, final MultiPortConnector connector) {
        manager.attach(connector);
    }

    ChannelManager(final Dispatcher session, final IpAddress factory, final CoalescingScheduledTask scheduledTask) {
        super(session.getScheduler());
        this.channels = new ObjectSet();
        this.counter = 1;
        this.pending9 = new ObjectSet();
        this.handler = new ConnectionListener(this);
        this.session = session;
        this.factory = factory;
        this.scheduledTask = scheduledTask;
    }

    static boolean acceptItemOf(final ChannelManager manager, final HostPort2 item) {
        return manager.acceptItem(item);
    }

    @Override
    public AbstractXmlNode getSettings() {
        // Returns the XML node of the first channel the cursor yields that has one, or null when
        // none does.
        final CollectionCursor iterator4 = this.channels.iterator4();
        while (iterator4.hasNext()) {
            final ProtocolOptions options = (ProtocolOptions)iterator4.next();
            if (options.getXmlNode() != null) {
                return options.getXmlNode();
            }
        }
        return null;
    }

    static ObjectSet getChannels(final ChannelManager manager) {
        return manager.channels;
    }

    static ObjectCallback getHandler(final ChannelManager manager) {
        return manager.handler;
    }

    @Override
    protected void begin() {
        this.session.setListener(this.handler);
        this.session.submit(new CounterDecrementTask(this));
    }

    static void setRetryCount(final ChannelManager manager, final int retryCount) {
        manager.retryCount = retryCount;
    }

    static Dispatcher getSession(final ChannelManager manager) {
        return manager.session;
    }

    static ObjectSet getPending(final ChannelManager manager) {
        return manager.pending9;
    }

    private boolean acceptItem(final HostPort2 item) {
        boolean b = true;
        // With enough peers the item is accepted and only logged, when warnings are on.
        if (this.hasEnoughPeers()) {
            if (HttpConnector.isWarned()) {
                Log2.log((Object)("{%]Us2" + this.session.getName() + "{%]aDn" + item), 15, "{%]YCg");
            }
        }
        else if (this.retryCount < 3) {
            b = false;
        }
        else {
            if (HttpConnector.isWarned()) {
                Log2.log((Object)("{%]r+T" + this.session.getName() + "{%]aDn" + item), 15, "{%]YCg");
            }
            this.pending9.add(item);
            ++this.counter;
        }
        return b;
    }

    static int getCounter(final ChannelManager manager) {
        return manager.counter;
    }

    @Override
    public ProtocolOptions[] getItems() {
        // A new array sized to the current set, so callers can iterate it while the set changes.
        final ProtocolOptions[] array = new ProtocolOptions[this.channels.size()];
        this.channels.copyKeys(array);
        return array;
    }

    static boolean acceptRabOf(final ChannelManager manager, final HostPort2 listener) {
        return manager.acceptItem(listener);
    }

    static boolean applyStateOf(final ChannelManager manager, final int n) {
        return manager.applyState(n);
    }

    static CoalescingScheduledTask getConfig(final ChannelManager manager) {
        return manager.scheduledTask;
    }

    static IpAddress getFactory(final ChannelManager manager) {
        return manager.factory;
    }

    static int getRetryCount(final ChannelManager manager) {
        return manager.retryCount;
    }
}
