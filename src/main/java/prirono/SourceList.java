package prirono;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RingDeque;
import prirono.collections.util.SingletonSet;
import prirono.util.LocatedException;

/**
 * Turns configured source entries into IP address lists keyed by entry, resolving host names in a
 * child task.
 */
public final class SourceList extends SequentialTaskRunner {
    
    private final ObjectHashMap entries = new ObjectHashMap();
    private final ObjectHashMap fallbacks = new ObjectHashMap();
    private final LinkedEntryList pendingNames;
    
    /**
     * Returns the first address of the first entry, or null when there are no entries.
     */
    public IpAddress firstEntry() {
        IpAddress first;
        if (entries.isEmpty()) first = null;
        else {
            first = ((IpAddress[]) entries.transform(entries.firstKey())) [0];
            Preconditions.checkState(first != null);
        }
        return first;
    }
    
    /**
     * HostPort2 and IpAddress entries are stored directly, and IP literal strings are parsed. All
     * other hosts wait for name resolution. Null entries and unknown types are logged and skipped.
     * With nothing pending, init finishes immediately.
     */
    public SourceList(final Program object, final BaseCollection config) {
        super(object);
        if (!config.isEmpty()) {
            pendingNames = new LinkedEntryList();
            String host;
            for (final CollectionCursor it = config.iterator(); it.hasNext(); ) {
                final Object elem;
                if ((elem = it.next()) == null)
                    Log2.log("{%]z68", 5, "{%]5f7");
                else {
                    if (elem instanceof HostPort) {
                        host = ((HostPort) elem).getHost();
                    } else if (elem instanceof Url) {
                        host = ((Url) elem).getHost();
                    } else if (elem instanceof HostPort2) {
                        entries.put(elem, ((HostPort2) elem).getAddress());
                        continue;
                    } else if (elem instanceof IpAddress) {
                        entries.put(elem, new IpAddress[] {(IpAddress) elem});
                        continue;
                    } else if (elem instanceof String) host = (String) elem;
                    else {
                        Log2.log("{%]AJj" + elem.getClass().getCanonicalName(), 5, "{%]5f7");
                        continue;
                    }
                    if (IpAddresses.isIpLiteral(host)) {
                        try {
                            entries.put(host, new IpAddress[] {new IpAddress(host)});
                            continue;
                        } catch (final LocatedException e) {
                            // not usable as a literal address; resolve it by name instead
                        }
                    }
                    pendingNames.add(host);
                }
            }
            if (pendingNames.isEmpty()) finishInit();
        } else {
            pendingNames = null;
            finishInit();
        }
    }
    
    @Override
    protected void onInit() {
        // The resolve task starts only when names are pending and the task is not already running.
        if (!isInProgress()) {
            if (pendingNames == null || pendingNames.isEmpty()) finishInit();
            else {
                final AbstractWorker worker;
                addChild(worker = new HostResolveTask(this, timer, "{%]5f7"));
                worker.submit(new ScheduledRun(this));
                worker.start();
            }
        }
    }
    
    public IpAddress[] lookup(final String e) {
        final IpAddress[] addresses;
        // Never returns null; an unknown key gives an empty array.
        return (addresses = (IpAddress[]) entries.transform(e)) == null ? new IpAddress[0] : addresses;
    }
    
    static ObjectHashMap getFallbacks(final SourceList eyList) {
        return eyList.fallbacks;
    }
    
    static LinkedEntryList getPending(final SourceList eyList) {
        return eyList.pendingNames;
    }
    
    private void finishInit() {
        // 40017 reports that no entries exist; any entry at all reports 40001.
        if (entries.isEmpty()) applyState(40017);
        else applyState(40001);
    }
    
    static ObjectHashMap getEntries(final SourceList eyList) {
        return eyList.entries;
    }
    
    /**
     * Walks the entries from last to first, keeping each address once.
     */
    public IpAddress[] getAll() {
        final ObjectSet uniqueEntries = new ObjectSet();
        for (BidirectionalIterator i = entries.last(); i.hasNext(); ) {
            final IpAddress[] addresses = (IpAddress[]) i.nextValue();
            for (int i2 = 0; i2 < addresses.length; ++i2)
                uniqueEntries.add(addresses[i2]);
        }
        final IpAddress[] addresses = new IpAddress[uniqueEntries.size()];
        uniqueEntries.copyKeys(addresses);
        return addresses;
    }
    
    private IpAddress[] handedOut;
    private int nextIndex;

    /**
     * Hands out the addresses of getAll one at a time; null once every one was given.
     */
    public IpAddress nextAddress() {
        if (handedOut == null) handedOut = getAll();
        return nextIndex < handedOut.length ? handedOut[nextIndex++] : null;
    }
    
    static void finishInitFor(final SourceList eyList) {
        eyList.finishInit();
    }
    
    public SourceList(final Program object, final String host) {
        this(object, new SingletonSet(host));
    }
    
    public SourceList(final Program object, final ConfigMarker config) {
        this(object, new SingletonSet(config));
    }
    
    public SourceList(final Program object, final Object[] array) {
        this(object, new RingDeque(array, true));
    }
}
