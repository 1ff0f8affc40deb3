package prirono;

import prirono.util.xml.XmlNode;

public final class RemoteSession extends TaskScheduler2 implements XmlConfigurable {

    public void apply() {
    }

    /**
     * After a close, every node is logged and dropped. Close ends the session with the reported
     * problem or an internal error, and unregisters only once ready. A second open is a protocol
     * error; other nodes go to the transport.
     */
    public void applyNode(XmlNode node) {
        if (closeReceived) {
            Log2.log((Object) "{%]LZu", 10, "{%]bYz");
        } else {
            String action = node.getAttribute("cmd", (String) null);
            if ("close".equals(action)) {
                ProblemReport problem = ProblemReport.fromNode(node, false);
                adoptOutcome((problem == null) ? ErrorFactory.internalError : problem);
                closeReceived = true;
                if (ready) {
                    owner.unregister(remoteName);
                }
            } else if ("open".equals(action)) {
                adoptOutcome(ErrorFactory.protocolError("Remote send a second open packet"));
            } else {
                transport.accept(node);
            }
        }
    }

    private boolean closeReceived = false;
    private boolean ready = false;
    private XmlChannelMultiplexer owner;
    private final XmlConsumer listener = new CloseCommandHandler(this);
    private XmlSource transport;
    private String remoteName;

    public RemoteSession(XmlChannelMultiplexer owner, String name, XmlSource transport, XmlNode node) {
        super(owner.getScheduler());
        this.transport = transport;
        // The handler is set before the initial node is pushed at the end of the constructor.
        transport.setHandler(listener);
        remoteName = name;
        this.owner = owner;
        attach(transport);
        enqueue(new CloseCommand(this, name, owner));
        this.transport.accept(node);
    }

    static XmlChannelMultiplexer ownerOf(RemoteSession session) {
        return session.owner;
    }

    static boolean submitTo(RemoteSession session, Runnable item) {
        return session.submit(item);
    }

    static String nameOf(RemoteSession session) {
        return session.remoteName;
    }

    static void setReady(RemoteSession session, boolean ready) {
        session.ready = ready;
    }

    /**
     * Ends the session with the given reason, as a received close does.
     */
    static boolean dispatch(RemoteSession session, KeyedValue reason) {
        return session.adoptOutcome(reason);
    }

    static boolean isCloseReceived(RemoteSession session) {
        return session.closeReceived;
    }
}
