/*
 * Wraps a container node with a shaping config. Resolution and streams go through the inner node,
 * and the wrapper adds its own route channel, writer and start task. It also adds five to the
 * route cost and puts a shaped element around the inner XML. Equality needs both shape and inner
 * to match.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class ShapedType extends ContainerNode
{
    public final ContainerNode inner;
    public final ShapingConfig shape;

    /**
     * Returns this when neither the inner node nor the attributes changed, so unchanged trees keep
     * their identity; otherwise it copies with the same shape.
     */
    @Override
    public ContainerNode rebind(Transformer2 su)
    {
        ContainerNode newInner = su.applyToUr(this.inner);
        MapCollection newAttrs = su.reconcile(this);

        return newInner == this.inner &&
        newAttrs == this.attributes ?
               this :
               new ShapedType(newInner, this.shape, newAttrs);
    }

    @Override
    public Listener2 open(ConnectionContext oc)
    {
        if (oc.owner.config.logEnabled)
            Log2.log((Object) ("{%]rN1" + this), 15, "{%]ZSx");

        // The writer sits between this node and the route; the inner stream is opened to write
        // through it before the route receives that stream.
        RouteChannel route = new RouteChannel(oc, this);
        ChannelWriter writer = new ChannelWriter(this, route);

        route.attach(this.inner.openStream(oc, writer));
        return route;
    }

    @Override
    protected boolean accepts(Object other)
    {
        boolean result = false;

        if (other instanceof ShapedType)
        {
            ShapedType proxy = (ShapedType) other;

            if (this.shape.equals(proxy.shape) &&
                this.inner.equals(proxy.inner))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected XmlNode buildXml(ObjectHashMap innerAttr)
    {
        LinkedEntryList children = new LinkedEntryList();

        // The shape writes its settings into the attribute map first, so they land on the shaped
        // element, whose single child is the inner node's XML.
        this.shape.apply(innerAttr);
        children.add(this.inner.toXml());
        return new XmlNode("shaped", (MapCollection) innerAttr, children);
    }

    @Override
    public ResultFuture resolveWithCallback(ConnectionContext oc,
        ConnectionType conType, RingBuffer hint)
    {
        if (oc.owner.config.logEnabled)
            Log2.log((Object) ("{%]Z1I" + this), 15, "{%]ZSx");

        ResultFuture resultFuture = new ResultFuture(oc, this);
        // The returned future is attached to the inner one, and a StartTask queued on the inner
        // future receives both.
        ResultFuture futureNopath =
            this.inner.resolveWithCallback(oc, conType, hint);

        resultFuture.attach((StatusListener2) futureNopath);
        futureNopath.submit(new StartTask(this, futureNopath,
            resultFuture));
        return resultFuture;
    }

    private ShapedType(ContainerNode newInner, ShapingConfig newShape,
        MapCollection newAttrs)
    {
        super(newAttrs);
        this.inner = newInner;
        this.shape = newShape;
    }

    public ShapedType(ShapingConfig shape, ContainerNode inner)
    {
        super((MapCollection) null);
        this.inner = inner;
        this.shape = shape;
    }

    @Override
    public int hashCode()
    {
        return this.inner.hashCode() + this.shape.hashCode();
    }

    @Override
    public ConfigNode getParent()
    {
        return this.inner;
    }

    @Override
    public int getRouteCost()
    {
        // Example: an inner cost of 10 gives 15.
        return this.inner.getRouteCost() + 5;
    }

    @Override
    public TextAppender transform(TextAppender result)
    {
        // Renders as the inner text followed by "(shaped ", the shape and a closing parenthesis.
        return this.inner.transform(result).appendOrNull("(shaped ").
            appendObject(this.shape).appendChar(')');
    }
}
