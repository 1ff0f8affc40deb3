package prirono;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.BinaryUtil;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
 * SSL over the connection of the inner node. The key alias and the comma separated trust aliases
 * are looked up by the socket settings' SslContextLoader when a connection is opened.
 */
public final class SslSocketAddress extends ContainerNode
{
    public final ContainerNode inner;
    public final String keyAlias;
    public final String trustAliases;

    public SslSocketAddress(ContainerNode inner, String keyAlias, String trustAliases)
    {
        this(inner, keyAlias, trustAliases, null);
    }

    private SslSocketAddress(ContainerNode inner, String keyAlias, String trustAliases,
        MapCollection attrs)
    {
        super(attrs);
        this.inner = inner;
        this.keyAlias = keyAlias;
        this.trustAliases = trustAliases;
    }

    /**
     * Null when the settings have no SSL loader or the loader finds no key or trusts; both SSL
     * channels then fail with 40110.
     */
    private SSLContext createContext(ConnectionContext oc)
    {
        SslContextLoader loader = (SslContextLoader) oc.owner.config.sslLoader;
        if (loader == null)
            return null;
        try
        {
            return loader.createContext(this);
        }
        catch (IOException ex)
        {
            Log2.log((Object) ("ssl context for " + this + ": " + ex), 15, "ssl");
            return null;
        }
    }

    @Override
    public ContainerNode rebind(Transformer2 su)
    {
        ContainerNode newInner = su.applyToUr(this.inner);
        MapCollection newAttrs = su.reconcile(this);
        return newInner == this.inner && newAttrs == this.attributes ?
               this :
               new SslSocketAddress(newInner, this.keyAlias, this.trustAliases, newAttrs);
    }

    @Override
    public Listener2 open(ConnectionContext oc)
    {
        return new SecureServerChannel(oc, this, createContext(oc));
    }

    @Override
    public ResultFuture resolveWithCallback(ConnectionContext oc,
        ConnectionType conType, RingBuffer hint)
    {
        return new SslConnection(oc, this, conType, hint, createContext(oc));
    }

    @Override
    protected boolean accepts(Object other)
    {
        if (!(other instanceof SslSocketAddress))
            return false;
        SslSocketAddress ssl = (SslSocketAddress) other;
        return this.inner.equals(ssl.inner) &&
            BinaryUtil.equalsNullSafe(this.keyAlias, ssl.keyAlias) &&
            BinaryUtil.equalsNullSafe(this.trustAliases, ssl.trustAliases);
    }

    @Override
    protected XmlNode buildXml(ObjectHashMap innerAttr)
    {
        if (this.keyAlias != null)
            innerAttr.put("key", this.keyAlias);
        if (this.trustAliases != null)
            innerAttr.put("trust", this.trustAliases);
        LinkedEntryList children = new LinkedEntryList();
        children.add(this.inner.toXml());
        return new XmlNode("ssl", innerAttr, children);
    }

    @Override
    public int hashCode()
    {
        return this.inner.hashCode() * 31 + (this.keyAlias == null ? 0 : this.keyAlias.hashCode());
    }

    @Override
    public ConfigNode getParent()
    {
        return this.inner;
    }

    @Override
    public int getRouteCost()
    {
        return this.inner.getRouteCost() + 1;
    }

    @Override
    public TextAppender transform(TextAppender result)
    {
        return this.inner.transform(result).appendOrNull("(ssl ").
            appendOrNull(this.keyAlias).appendChar(')');
    }
}
