package prirono;

import prirono.util.xml.XmlNode;

/**
 * A configuration node with the times it is good for: it should be refreshed from start on and is
 * expired after end.
 */
public final class TimedNode {
    final XmlNode node;
    final long start;
    final long end;

    public TimedNode(XmlNode node, long start, long end) {
        this.node = node;
        this.start = start;
        this.end = end;
    }
}
