package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * Route over an inner route that tries again, at most count more times, when opening or resolving
 * the inner route fails at once.
 */
public final class RetryRoute extends ContainerNode
{
    public final int count;
    public final ContainerNode inner;

    public RetryRoute(int count, ContainerNode inner)
    {
        this(count, inner, (MapCollection) null);
    }

    private RetryRoute(int count, ContainerNode inner, MapCollection attributes)
    {
        super(attributes);
        this.count = count;
        this.inner = inner;
    }

    @Override
    public ContainerNode rebind(Transformer2 su)
    {
        ContainerNode newInner = su.applyToUr(this.inner);
        MapCollection newAttrs = su.reconcile(this);
        return newInner == this.inner && newAttrs == this.attributes ? this
            : new RetryRoute(this.count, newInner, newAttrs);
    }

    @Override
    public Listener2 open(ConnectionContext oc)
    {
        Listener2 stream = this.inner.open(oc);
        for (int i = 0; i < this.count && stream.hasEnded(); i++)
            stream = this.inner.open(oc);
        return stream;
    }

    @Override
    public ResultFuture resolveWithCallback(ConnectionContext oc, ConnectionType type, RingBuffer first)
    {
        ResultFuture result = this.inner.resolveWithCallback(oc, type, first);
        for (int i = 0; i < this.count && result.hasEnded(); i++)
            result = this.inner.resolveWithCallback(oc, type, first);
        return result;
    }

    @Override
    protected boolean accepts(Object other)
    {
        return other instanceof RetryRoute && ((RetryRoute) other).count == this.count
            && this.inner.equals(((RetryRoute) other).inner);
    }

    @Override
    protected XmlNode buildXml(ObjectHashMap attrs)
    {
        LinkedEntryList children = new LinkedEntryList();
        attrs.put("retries", Integer.toString(this.count));
        children.add(this.inner.toXml());
        return new XmlNode("retry", (MapCollection) attrs, children);
    }

    @Override
    public int hashCode()
    {
        return this.inner.hashCode() + this.count;
    }

    @Override
    public ConfigNode getParent()
    {
        return this.inner;
    }

    @Override
    public int getRouteCost()
    {
        return this.inner.getRouteCost();
    }

    @Override
    public TextAppender transform(TextAppender result)
    {
        return this.inner.transform(result);
    }
}
