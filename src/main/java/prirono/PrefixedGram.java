/*
 * Wraps an inner channel address with a numeric index, written as inner[index] in text and as a
 * prefixgram XML node. Route cost adds 9 and header size adds 2 to the inner address's values.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class PrefixedGram extends KeyedRequest {
    
    @Override
    public TextAppender transform(TextAppender appendTo) {
        // For example, index 3 appends [3] after the inner address's text.
        return this.inner.transform(appendTo).appendChar('[').appendInt(this.index).appendChar(']');
    }
    
    @Override
    protected XmlNode buildXml(final ObjectHashMap existingAttributes) {
        final LinkedEntryList existingChildren = new LinkedEntryList();
        // The index is written in decimal. The inner address then either adds its attributes to
        // this same node or becomes its single child.
        existingAttributes.put("prefix",Integer.toString(this.index));
        // Only a secure UdpAddress writes its own attributes into the prefixgram node.
        if ( this.inner instanceof UdpAddress && isCompatible(this.inner) ) {
            ((UdpAddress)this.inner).writeXml(existingAttributes);
        } else {
            existingChildren.add(this.inner.toXml());
        }
        return new XmlNode("prefixgram",existingAttributes,existingChildren);
    }

    PrefixedGram(final int keyMask,final ChannelAddress observed, MapCollection storage) {
        // The upper 16 bits are always set, so the mask only adds to the lower 16; for example,
        // 0x12 becomes 0xffff0012.
        super(0xffff0000|keyMask,observed,storage);
    }

    public PrefixedGram(final int keyMask, ChannelAddress observed) {
        this(keyMask,observed,(MapCollection)null);
    }

    @Override
    public int getRouteCost() {
        return this.inner.getRouteCost()+9;
    }

    @Override
    public int getHeaderSize() {
        return this.inner.getHeaderSize()+2;
    }
}
