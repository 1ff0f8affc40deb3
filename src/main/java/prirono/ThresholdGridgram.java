package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * A keyed channel with a non-negative index on top of an inner channel. Unlike a
 * {@link PrefixedGram}, the index travels in no prefix, so packets keep the inner channel's
 * length.
 */
public final class ThresholdGridgram extends KeyedRequest {

    @Override
    public TextAppender transform(TextAppender appendTo) {
        // Text form is the inner text followed by the index in angle brackets, e.g. "<3>".
        return this.inner.transform(appendTo).appendChar('<').appendInt(this.index).appendChar('>');
    }

    @Override
    protected XmlNode buildXml(final ObjectHashMap existingAttributes) {
        final LinkedEntryList existingChildren = new LinkedEntryList();
        existingAttributes.put("index", Integer.toString(this.index));
        existingChildren.add(this.inner.toXml());
        return new XmlNode("gridgram", existingAttributes, existingChildren);
    }

    ThresholdGridgram(final int index, final ChannelAddress inner, MapCollection storage) {
        super(index, inner, storage);
    }

    public ThresholdGridgram(final int index, ChannelAddress inner) {
        this(index, inner, (MapCollection) null);
    }

    @Override
    public int getRouteCost() {
        return this.inner.getRouteCost() + 8;
    }

    @Override
    public int getHeaderSize() {
        // No prefix bytes are added to the inner channel's header.
        return this.inner.getHeaderSize();
    }
}
