/*
 * A node whose cmd is close makes the session dispatch a local interrupt error; any other node,
 * even one without cmd, is stamped with the session's name as id and forwarded to the session's
 * owner.
 */
package prirono;

import prirono.util.xml.XmlNode;

public class CloseCommandHandler implements XmlConsumer
{
    final RemoteSession owner;

    @Override
    public void accept(XmlNode node)
    {
        if ("close".equals(node.getAttribute("cmd", (String) null)))
            RemoteSession.dispatch(this.owner,
                ErrorFactory.localInterruptError("{%]bcE"));
        else
        {
            node.setAttribute("id", RemoteSession.nameOf(this.owner) + "");
            RemoteSession.ownerOf(this.owner).forward(node);
        }
    }

    CloseCommandHandler(RemoteSession outer)
    {
        this.owner = outer;
    }
}
