/*
 * If the channel is still open, builds an element carrying the request id and cmd close, adds a
 * problem report from the channel status, and forwards it to the multiplexer.
 */
package prirono;

import prirono.util.xml.XmlNode;

public class CloseSessionTask implements Runnable
{
    final ControlChannel session;
    private final String requestId;
    private final XmlChannelMultiplexer sink;
    
    CloseSessionTask(ControlChannel session, String requestId, XmlChannelMultiplexer sink)
    {
        this.session = session;
        this.requestId = requestId;
        this.sink = sink;
    }

    public void run()
    {
        if (!ControlChannel.isOpened(this.session))
            return;

        // Concatenation turns a null requestId into the text "null" instead of throwing.
        XmlNode node = new XmlNode("e").setAttribute("id",
                                                     "" + this.requestId).setAttribute(
            "cmd",
            "close");

        ProblemReport.writeProblem(node, ProblemReport.fromStatus(this.session, true));
        this.sink.forward(node);
    }
}
