/*
 * Runs a set of probe tasks against one IP address and gathers their XML results. The mode picks
 * the probes. Mode 0 adds three ProxyHttpTest and three ConfigRequest tasks on ports 80, 443 and
 * 8247, mode 1 adds three relay HTTP tests, and mode 2 adds two secure tests on 443 and 8247. Each
 * probe gets a ResultTask carrying its index and flag, and pending counts the probes added. begin
 * starts every probe with a timeout and then drops the child list, so probes must be added before
 * begin.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

public final class MultiPortConnector extends SequentialTaskRunner implements ProtocolOptions {
    /**
     * Flags for each protocol variant
     */
    private final boolean[] enabled = new boolean[17];

    private RingDeque children = new RingDeque();

    /**
     * One slot per probe added, sized in begin. findNode returns the first non-null slot.
     */
    private XmlNode nodes[];

    final int mode;

    @Override
    protected void begin() {
        // The array must be sized before children is set to null below.
        this.nodes = new XmlNode[this.children.size()];
        CollectionCursor f = this.children.iterator2();
        while (f.hasNext()) {
            SequentialTaskRunner g = (SequentialTaskRunner) f.next();
            g.start();
            // The timeout is set after start: 15000 ms for ProxyHttpTest probes, 10000 ms for the
            // rest.
            g.setTimeout(g instanceof ProxyHttpTest ? 15000 : 10000);
        }
        // After this, addChild would throw a NullPointerException on children.size(), so no probe
        // can be added once begin has run.
        this.children = null;
    }

    private void addChild(int flag, XmlConvertible g) {
        // n is the list size before the add, so the first probe gets index 0 and the sixth gets 5.
        this.pending++;
        int n = this.children.size();
        this.children.add(g);
        this.attach(g);
        g.submit(new ResultTask(this, n, g, flag));
    }

    private final HostPort2 template;

    /**
     * Names of the flags, by index, for the log: 3 to 5 HTTP tests, 6 and 7 secure tests, 8 to 10
     * config requests; 15 is two-way and 16 one-way support.
     */
    static final String[] labels = {
        "flag0", "flag1", "flag2",
        "http80", "http443", "http8247",
        "https443", "https8247",
        "config80", "config443", "config8247",
        "flag11", "flag12", "flag13", "flag14",
        "twoway", "oneway"
    };

    private void addDefaultChildren(IpAddress ip) {
        // Each add method requires an empty list, so a connector receives only one probe set.
        Preconditions.checkArgument(this.children.size() == 0);
        this.addChild(3, new ProxyHttpTest(this, false, new HostPort2(ip, 80), false));
        this.addChild(4, new ProxyHttpTest(this, false, new HostPort2(ip, 443), false));
        this.addChild(5, new ProxyHttpTest(this, false, new HostPort2(ip, 8247), false));
        this.addChild(8, new ConfigRequest(this, new HostPort2(ip, 80)));
        this.addChild(9, new ConfigRequest(this, new HostPort2(ip, 443)));
        this.addChild(10, new ConfigRequest(this, new HostPort2(ip, 8247)));
    }

    @Override
    public boolean isEnabled() {
        boolean anyProtocol = false;
        // Only flags 0 to 14 count; 15 and 16 are skipped. With just the flag 15 that the
        // constructors set, this returns false.
        for (int i = 0; i < 15; i++) {
            if (this.enabled[i]) {
                anyProtocol = true;
                break;
            }
        }
        return anyProtocol;
    }

    private void addRelayChildren(IpAddress ip) {
        Preconditions.checkArgument(this.children.size() == 0);
        this.addChild(3, new ProxyHttpTest(this, true, new HostPort2(ip, 80), false));
        this.addChild(4, new ProxyHttpTest(this, true, new HostPort2(ip, 443), false));
        this.addChild(5, new ProxyHttpTest(this, true, new HostPort2(ip, 8247), false));
    }

    @Override
    public boolean hasOptionFlag(int index) {
        // The index reads the flag array directly; a value outside 0 to 16 throws
        // ArrayIndexOutOfBoundsException.
        return this.enabled[index];
    }

    MultiPortConnector(Program l, int mode, IpAddress ip, HostPort2 port, CoalescingScheduledTask upload) {
        super(l);
        this.mode = mode;
        this.enabled[15] = true;
        this.template = port;
        listener = upload;
        // Any mode other than 1 or 2 fails checkArgument.
        switch (mode) {
            case 1:
                this.addRelayChildren(ip);
                break;
            case 2:
                this.addSecureChildren(ip);
                break;
            default:
                Preconditions.checkArgument(false);
                break;
        }
    }

    /**
     * Create a MultiPortConnector instance
     * 
     * @param l the program to create tasks on
     * @param ip the IP address to connect to
     * @param upload the listener to update with the result
     */
    MultiPortConnector(Program l, IpAddress ip, CoalescingScheduledTask upload) {
        super(l);
        // Mode 0 has no template, so getRequest returns null for this connector.
        this.mode = 0;
        this.enabled[15] = true;
        this.template = null;
        this.listener = upload;
        this.addDefaultChildren(ip);
    }

    private final CoalescingScheduledTask listener;
    private int pending;

    private void addSecureChildren(IpAddress ip) {
        Preconditions.checkArgument(this.children.size() == 0);
        this.addChild(6, new ProxyHttpTest(this, true, new HostPort2(ip, 443), true));
        this.addChild(7, new ProxyHttpTest(this, true, new HostPort2(ip, 8247), true));
    }

    public XmlNode findNode() {
        XmlNode n = null;
        if (this.nodes != null) {
            for (int i = 0; i < this.nodes.length; i++) {
                if (this.nodes[i] != null) {
                    n = this.nodes[i];
                    break;
                }
            }
        }
        if (HttpConnector.isWarned()) {
            Log2.log((Object) ("{%]R3S" + n), 15, "{%]YCs");
        }
        return n;
    }

    /**
     * The program the probes run on.
     */
    Program getOwner() {
        return this.timer;
    }

    /**
     * Runs the listener once this connector is finished.
     */
    void addListener(Runnable listener) {
        submit(listener);
    }

    static boolean[] enabledOf(MultiPortConnector x) {
        return x.enabled;
    }

    static boolean applyStateOf(MultiPortConnector x, int index) {
        return x.applyState(index);
    }

    static void setPendingOf(MultiPortConnector x, int k) {
        x.pending = k;
    }

    @Override
    public int getFlags() {
        // Returns ~0, which is -1 with all 32 bits set.
        return ~0;
    }

    static XmlNode[] nodesOf(MultiPortConnector x) {
        return x.nodes;
    }

    @Override
    public HostPort2 getRequest() {
        return template;
    }

    static int pendingOf(MultiPortConnector x) {
        return x.pending;
    }

    static CoalescingScheduledTask listenerOf(MultiPortConnector x) {
        return x.listener;
    }

    @Override
    public AbstractXmlNode getXmlNode() {
        return this.findNode();
    }
}
