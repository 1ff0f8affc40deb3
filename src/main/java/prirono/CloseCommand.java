/*
 * Answers a close request: it forwards an "e" element carrying the request id, cmd="close" and a
 * problem report built from the session and the sink's state, marks the session ready, and
 * unregisters the request id only if the session has already received a close.
 */
package prirono;

import prirono.util.xml.XmlNode;

public class CloseCommand implements Runnable {
    final RemoteSession owner;
    private final String requestId;
    private final XmlChannelMultiplexer sink;

    @Override
    public void run() {
        XmlNode e = new XmlNode("e").setAttribute("id", "" + this.requestId).setAttribute("cmd", "close");
        ProblemReport.writeProblem(e, ProblemReport.fromStatus(this.owner, !this.sink.isInProgress()));
        this.sink.forward(e);
        RemoteSession.setReady(this.owner, true);
        if (RemoteSession.isCloseReceived(this.owner)) {
            this.sink.unregister(this.requestId);
        }
    }

    CloseCommand(RemoteSession session, String id, XmlChannelMultiplexer client) {
        this.owner = session;
        this.requestId = id;
        this.sink = client;
    }
}
