package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Stream counterpart of PrefixedGram: several services share the inner stream address, and each
 * connection opens with a two-byte prefix that names the service.
 */
public final class PrefixStream extends ContainerNode
{
    public final int prefix;
    public final ContainerNode inner;

    public PrefixStream(int prefix, ContainerNode inner)
    {
        this(prefix, inner, (MapCollection) null);
    }

    private PrefixStream(int prefix, ContainerNode inner, MapCollection attributes)
    {
        super(attributes);
        this.prefix = prefix;
        this.inner = inner;
    }

    @Override
    public ContainerNode rebind(Transformer2 su)
    {
        ContainerNode newInner = su.applyToUr(this.inner);
        MapCollection newAttrs = su.reconcile(this);
        return newInner == this.inner && newAttrs == this.attributes ? this
            : new PrefixStream(this.prefix, newInner, newAttrs);
    }

    /**
     * Binds the prefix at the inner address; connections that arrive with it go to the returned
     * route.
     */
    @Override
    public Listener2 open(ConnectionContext oc)
    {
        RouteChannel route = new RouteChannel(oc, this);
        PrefixBinding.bind(oc, this.inner, new int[] {this.prefix}, route);
        return route;
    }

    /**
     * The prefix is sent ahead of the first bytes, and PrefixCheckTask completes only when the peer
     * answers with the same prefix.
     */
    @Override
    public ResultFuture resolveWithCallback(ConnectionContext oc, ConnectionType type, RingBuffer first)
    {
        RingBuffer out = first;
        if (out == null)
        {
            out = new RingBuffer(2);
            out.writeShort(this.prefix);
        }
        else
        {
            out.prependShort(this.prefix);
        }
        return new PrefixCheckTask(this.inner.resolveWithCallback(oc, type, out), this);
    }

    @Override
    protected boolean accepts(Object other)
    {
        return other instanceof PrefixStream && ((PrefixStream) other).prefix == this.prefix
            && this.inner.equals(((PrefixStream) other).inner);
    }

    @Override
    protected XmlNode buildXml(ObjectHashMap attrs)
    {
        LinkedEntryList children = new LinkedEntryList();
        attrs.put("prefix", Integer.toString(this.prefix));
        children.add(this.inner.toXml());
        return new XmlNode("prefix", (MapCollection) attrs, children);
    }

    @Override
    public int hashCode()
    {
        return this.inner.hashCode() + this.prefix;
    }

    @Override
    public ConfigNode getParent()
    {
        return this.inner;
    }

    /**
     * Same cost over the inner node as the datagram prefix.
     */
    @Override
    public int getRouteCost()
    {
        return this.inner.getRouteCost() + 9;
    }

    @Override
    public TextAppender transform(TextAppender result)
    {
        return this.inner.transform(result).appendChar('[').appendInt(this.prefix).appendChar(']');
    }
}
