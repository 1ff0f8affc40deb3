package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.LinkedEntryList;
import prirono.util.LocatedException;
import prirono.util.TextBuffer;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlNode;

/**
 * Holds direct, HTTP-proxy, HTTPS-proxy and UDP capability flags. Picks a connection type for a
 * config node and renders itself as XML or a short summary.
 */
public final class ProbedProxyConfig extends ProxyConfig
{
    public final AbstractXmlNode info;
    private final ProtocolOptions noProxy;
    private final RoutingSource httpProxies;
    private final RoutingSource httpsProxies;
    private final ProtocolOptions udpResult;
    private final long timestamp;
    /**
     * Computed once at construction and returned by hashCode. Every field is final.
     */
    private final int hash;

    /**
     * Used when direct TCP to the port is off. Appends a non-proxied entry if noProxy has the
     * flag, otherwise the HTTP proxy with the highest flagBits, otherwise "http<port>-", e.g.
     * "http80-".
     */
    private void appendProxy(TextBuffer buffer, int port, int flag)
    {
        SocketFlags bestProxy = this.noProxy.hasOptionFlag(flag) ? new SocketFlags(
            port,
            false,
            this.noProxy.hasOptionFlag(15),
            false) : null;
        
        ProtocolOptions[] options = this.httpProxies.getItems();
        for (int i = 0; i < options.length; i++)
        {
            if (!options[i].hasOptionFlag(flag))
                continue;

            SocketFlags candidate = new SocketFlags(
                port,
                true,
                options[i].hasOptionFlag(15),
                options[i].hasOptionFlag(16));

            // The comparison is strict, so on equal flag bits the non-proxied candidate or the
            // earlier proxy is kept.
            if ((bestProxy == null) || (candidate.flagBits() > bestProxy.flagBits()))
            {
                bestProxy = candidate;
            }
        }


        buffer.putString(bestProxy == null ? "http" + port + '-': bestProxy.toString());
    }

    /**
     * Returns the first HTTPS proxy whose flag 16 equals the argument and that allows the port:
     * flag 6 for 443, flag 7 for any other port.
     */
    private ConnectionType findDirectProxy(HostPort2 hostPort, boolean flag)
    {
        ProtocolOptions[] options = this.httpsProxies.getItems();
        for (int i = 0; i < options.length; i++)
        {
            if ((options[i].hasOptionFlag(16) == flag) && (options[i]
                .hasOptionFlag(hostPort.getPort() == 443 ? 6 : 7)))
            {
                return new ConnectionType(
                    true,
                    true,
                    true,
                    true,
                    true,
                    false,
                    flag,
                    options[i].getRequest());
            }
        }
        return null;
    }


    public String toString()
    {
        boolean altPlain = false;

        boolean udp554 = this.udpResult.hasOptionFlag(11);
        boolean udp5060 = this.udpResult.hasOptionFlag(12);
        boolean udp6970 = this.udpResult.hasOptionFlag(13);
        boolean udpOther = this.udpResult.hasOptionFlag(14);

        String string;
        // No UDP port flag set gives " udp?" when getFlags is positive and " udp-" otherwise. All
        // four set gives " udp+". Any mix lists each port.
        if ((!udp554) && (!udp5060) && (!udp6970) && (!udpOther))
        {
            if (this.udpResult.getFlags() > 0)
            {
                string = " udp?";
            } else
            {
                string = " udp-";
            }
        } else if ((udp554) && (udp5060) && (udp6970) && (udpOther))
        {
            string = " udp+";
        } else
        {
            string = new StringBuilder(" udp554").append(udp554 ? '+' : '-').append(" udp5060").append(udp5060 ? '+' : '-').append(" udp6970").append(udp6970 ? '+' : '-').append(" udpX").append(udpOther ? '+' : '-').toString();
        }

        // Comparing references works because " udp-" only ever comes from the literal, and
        // literals are interned. A getFlags of 1464 adds no udpMax suffix.
        if ((string != " udp-") && (this.udpResult.getFlags() != 1464))
        {
            string = new StringBuilder(string).append(" udpMax(").append(this.udpResult.getFlags()).append(")").toString();
        }

        TextBuffer buffer = new TextBuffer();
        // Flags 8, 9 and 10 are direct TCP to 80, 443 and other ports. All three together print
        // "tcp+".
        if ((this.noProxy.hasOptionFlag(10)) && (this.noProxy.hasOptionFlag(9)) && (this.noProxy.hasOptionFlag(8)))
        {
            buffer.putString("tcp+");
        } else
        {
            boolean altAuth = false;
            boolean httpsPlain = false;
            boolean httpsAuth = false;
            // HTTPS proxies are sorted by port flag (6 for 443, 7 for 8247) and by flag 16 into
            // plain "p" and "pa" forms.
            for (int i = 0; i < this.httpsProxies.getItems().length; i++)
            {
                ProtocolOptions option = this.httpsProxies.getItems()[i];
                if (option.hasOptionFlag(6))
                {
                    if (option.hasOptionFlag(16))
                        httpsAuth = true;
                    else
                        httpsPlain = true;
                }
                if (option.hasOptionFlag(7))
                {
                    if (option.hasOptionFlag(16))
                        altAuth = true;
                    else
                        altPlain = true;
                }
            }

            if (this.noProxy.hasOptionFlag(8))
            {
                buffer.putString("tcp80+");
            } else
            {
                appendProxy(buffer, 80, 3);
            }

            buffer.putChar(' ');

            // Order for each port: direct, then plain HTTPS proxy, then flag-16 HTTPS proxy, then
            // the HTTP proxy summary.
            if (this.noProxy.hasOptionFlag(9))
            {
                buffer.putString("tcp443+");
            } else if (httpsPlain)
            {
                buffer.putString("tcp443p+");
            } else if (httpsAuth)
            {
                buffer.putString("tcp443pa+");
            } else
            {
                appendProxy(buffer, 443, 4);
            }

            buffer.putChar(' ');

            if (this.noProxy.hasOptionFlag(10))
            {
                buffer.putString("tcp8247+");
            } else if (altPlain)
            {
                buffer.putString("tcp8247p+");
            } else if (altAuth)
            {
                buffer.putString("tcp8247pa+");
            } else
            {
                appendProxy(buffer, 8247, 5);
            }

        }

        return new StringBuilder(buffer.toString()).append(string).toString();
    }

    private ProbedProxyConfig(AbstractXmlNode config, long timestamp) throws LocatedException
    {
        // noProxy is required. The other children may be missing and are passed on as null.
        config.checkName("proxyConfig");

        this.info = config.findChild("info", (AbstractXmlNode) null);
        this.noProxy = new ServerOptions(
            config.getRequiredChild("noProxy"),
            false);
        this.httpProxies = new ProxyList(config.findChild(
            "httpProxies",
            (AbstractXmlNode) null));
        this.httpsProxies = new ProxyList(config.findChild(
            "httpsProxies",
            (AbstractXmlNode) null));
        this.udpResult = new ServerOptions(config.findChild(
            "udpResult",
            (AbstractXmlNode) null), false);
        this.timestamp = timestamp;
        this.hash = configHash();
    }

    private XmlNode optionsToXml(ProtocolOptions serverOptions, String name)
    {
        ObjectHashMap attributes = new ObjectHashMap();
        if (serverOptions.getRequest() != null)
            attributes.put("ipp", serverOptions.getRequest().toString());
        TextBuffer buffer = new TextBuffer();

        // Flag indices 0 to 16 are written as comma-separated names, so FLAG_NAMES needs at least
        // 17 entries.
        for (int i = 0; i < 17; i++)
        {
            if (!serverOptions.hasOptionFlag(i))
                continue;

            if (buffer.length() != 0) buffer.putChar(',');
            buffer.putString(ProtocolOptions.names[i]);
        }

        attributes.put("trueValues", buffer.toString());

        return new XmlNode(name,
                                       attributes,
                                       new LinkedEntryList());
    }

    /**
     * Walks to the root node. A PNET root gives null, a UDP root uses udpResult, and a root that
     * is neither TCP nor UDP goes to resolveRule.
     */
    private ConnectionType resolve(ConfigNode node)
    {
        boolean hasDelay = false;
        boolean isTcp = false;
        ConfigNode currentNode = node;
        HostPort2 address = null;

        // Walk up to the root, noting an HTTP endpoint directly under a TCP endpoint.
        while (true)
        {
            ConfigNode parentNode = currentNode.getParent();
            if (parentNode == null)
                break;

            if ((currentNode instanceof HttpEndpoint)
                && ((parentNode instanceof TcpEndpoint)))
            {
                // Either bit of 0x30 counts as delay. If several HTTP-over-TCP pairs exist, the
                // one nearest the root sets the result.
                hasDelay = (0x30 & ((HttpEndpoint) currentNode).nodelayMode) != 0;
                isTcp = true;
            }
            currentNode = parentNode;
        }

        ConnectionType result;
        if (currentNode.getAttribute(NodeAttribute.PNET) != null)
        {
            result = null;
        } else if ((currentNode instanceof TcpEndpoint))
        {
            address = ((TcpEndpoint) currentNode).address;
            // Fallback order for TCP: direct, then noProxy and plain HTTP proxies (HTTP-over-TCP
            // only), then plain HTTPS proxy, then flag-16 HTTP proxy (HTTP-over-TCP only), then
            // flag-16 HTTPS proxy.
            result = resolveDirect(address);
            if (result == null)
            {
                if (isTcp)
                {
                    result = findFallbackProxy(address, hasDelay);
                    if (result != null)
                        return result;
                }
                if (isTcp)
                {
                    result = findProxy(address, hasDelay, false);
                    if (result != null)
                        return result;
                }
                result = findDirectProxy(address, false);
                if (result == null)
                {
                    if (isTcp)
                    {
                        result = findProxy(address, hasDelay, true);
                        if (result != null)
                            return result;
                    }
                    result = findDirectProxy(address, true);
                    if (result == null)
                        result = null;
                }
            }
        } else if ((currentNode instanceof UdpAddress))
        {
            result = resolveUdp(((UdpAddress) currentNode).address);
        } else
        {
            result = evaluateAll(currentNode);
        }

        return result;
    }

    ProbedProxyConfig reload()
    {
        // Rebuilds through toXml and keeps the timestamp. On a parse error this is logged and the
        // same instance is returned.
        ProbedProxyConfig newConfig = this;
        try
        {
            newConfig = new ProbedProxyConfig(toXml(), this.timestamp);
        } catch (LocatedException lex)
        {
            Log2.log(lex, "{%]jVD", 5, "{%]jPS");
        }

        return newConfig;
    }

    private ConnectionType findFallbackProxy(HostPort2 address, boolean hasDelay)
    {
        ConnectionType result = null;

        // When delay is needed, the noProxy fallback applies only if flag 15 is set. Port flags
        // are 0/3 for 80, 1/4 for 443 and 2/5 for other ports.
        if ((!hasDelay) || (this.noProxy.hasOptionFlag(15)))
        {
            boolean rawAllowed = this.noProxy.hasOptionFlag(
                address.getPort() == 80 ? 0 : address.getPort() == 443 ? 1 : 2);
            boolean httpAllowed = this.noProxy.hasOptionFlag(
                address.getPort() == 80 ? 3 : address.getPort() == 443 ? 4 : 5);

            if ((rawAllowed) || (httpAllowed))
            {
                result = new ConnectionType(false,
                                                    rawAllowed,
                                                    httpAllowed,
                                                    this.noProxy.hasOptionFlag(15),
                                                    false,
                                                    false,
                                                    false,
                                                    null);
            }
        }

        return result;
    }

    @Override
    public boolean allowsUdp()
    {
        return (this.udpResult.hasOptionFlag(11))
            || (this.udpResult.hasOptionFlag(12))
            || (this.udpResult.hasOptionFlag(13))
            || (this.udpResult.hasOptionFlag(14));
    }

    /**
     * Returns the first HTTP proxy whose flag 16 matches useAuth, that tolerates delay when
     * needed, and that allows raw or HTTP to the port.
     */
    private ConnectionType findProxy(HostPort2 address, boolean hasDelay, boolean useAuth)
    {
        ProtocolOptions[] options = this.httpProxies.getItems();
        for (int i = 0; i < options.length; i++)
        {
            if (options[i].hasOptionFlag(16) == useAuth)
            {
                boolean allowsDelay = options[i].hasOptionFlag(15);
                if ((allowsDelay) || (!hasDelay))
                {
                    boolean rawAllowed = options[i].hasOptionFlag(
                        address.getPort() == 80 ? 0 : address.getPort() == 443 ? 1 : 2);
                    boolean httpAllowed = options[i].hasOptionFlag(
                        address.getPort() == 80 ? 3 : address.getPort() == 443 ? 4 : 5);

                    if ((rawAllowed) || (httpAllowed))
                    {
                        return new ConnectionType(false,
                                                            rawAllowed,
                                                            httpAllowed,
                                                            allowsDelay,
                                                            false,
                                                            true,
                                                            useAuth,
                                                            options[i].getRequest());
                    }
                }
            }
        }
        return null;
    }

    ProbedProxyConfig(ProtocolOptions noProxy, RoutingSource httpProxies, RoutingSource httpsProxies, ProtocolOptions udpResult, long timestamp)
    {
        // Null arguments become defaults, so none of these fields is ever null.
        this.noProxy = (noProxy == null ? ServerOptions.DEFAULT : noProxy);
        this.httpProxies = (httpProxies == null ? new ProxyList() : httpProxies);
        this.httpsProxies = (httpsProxies == null ? new ProxyList() : httpsProxies);
        this.udpResult = (udpResult == null ? ServerOptions.DEFAULT : udpResult);
        this.timestamp = timestamp;

        // info comes from the first non-null settings node: noProxy, then httpProxies, then
        // httpsProxies, then udpResult.
        AbstractXmlNode info = this.noProxy.getXmlNode();
        if (info == null)
        {
            info = this.httpProxies.getSettings();
        }

        if (info == null)
        {
            info = this.httpsProxies.getSettings();
        }

        this.info = (info == null ? this.udpResult.getXmlNode() : info);

        this.hash = configHash();
    }

    @Override
    public XmlNode toXml()
    {
        LinkedEntryList nodes = new LinkedEntryList();

        if (this.info != null)
        {
            nodes.add(this.info);
        }

        nodes.add(optionsToXml(this.noProxy, "noProxy"));
        nodes.add(sourcesToXml(this.httpProxies, "httpProxies"));
        nodes.add(sourcesToXml(this.httpsProxies, "httpsProxies"));
        XmlNode node = optionsToXml(this.udpResult, "udpResult");
        nodes.add(node);

        // getFlags is stored as udpPayload so the numeric value is part of the XML.
        node.setAttribute("udpPayload", "" + this.udpResult.getFlags());

        return new XmlNode("proxyConfig",
                                       new ObjectHashMap(),
                                       nodes);
    }

    /**
     * Builds a config whose only source is an HTTP proxy list built from the node and host.
     */
    ProbedProxyConfig(HostPort2 hostPort, long timestamp, XmlNode node, boolean flag, boolean flag2)
    {
        this((ProtocolOptions) null, new XmlNodeHolder(node,
                                                                   hostPort,
                                                                   flag,
                                                                   flag2), (RoutingSource) null, (ProtocolOptions) null, timestamp);
    }

    /**
     * Ports 554, 5060 and 6970 map to flags 11, 12 and 13. Every other port uses 14.
     */
    private ConnectionType resolveUdp(HostPort2 address)
    {
        boolean flag;
        int port = address.getPort();
        if (port == 554)
            flag = this.udpResult.hasOptionFlag(11);
        else {
            if (port == 5060)
                flag = this.udpResult.hasOptionFlag(12);
            else if (port == 6970)
                flag = this.udpResult.hasOptionFlag(13);
            else {
                flag = this.udpResult.hasOptionFlag(14);
            }
        }
        return flag ? ConnectionType.DIRECT : null;
    }


    @Override
    public boolean isEnabled()
    {
        // Enabled if noProxy or udpResult is enabled, or if any single proxy entry is.
        if ((!this.noProxy.isEnabled()) && (!this.udpResult.isEnabled()))
        {
            ProtocolOptions[] options = this.httpProxies.getItems();

            for (ProtocolOptions option : options)
            {
                if (option.isEnabled()) {
                    return true;
                }
            }

            ProtocolOptions[] httpsOptions = this.httpsProxies.getItems();

            for (ProtocolOptions option : httpsOptions)
            {
                if (option.isEnabled()) {
                    return true;
                }
            }

            return false;
        }
        return true;
    }

    ProbedProxyConfig(AbstractXmlNode config)
            throws LocatedException
    {
        // Loaded from XML with a timestamp of -1.
        this(config, -1L);
    }

    private XmlNode sourcesToXml(RoutingSource sources, String name)
    {
        LinkedEntryList nodes = new LinkedEntryList();
        ProtocolOptions[] options = sources.getItems();
        for (int i = 0; i < options.length; i++)
        {
            nodes.add(optionsToXml(options[i], "result"));
        }
        return new XmlNode(name,
                                       new ObjectHashMap(),
                                       nodes);
    }

    public final int hashCode()
    {
        return this.hash;
    }

    private ConnectionType resolveDirect(HostPort2 hostPort)
    {
        boolean flag;
        if (hostPort.getPort() == 80)
            flag = this.noProxy.hasOptionFlag(8);
        else {
            if (hostPort.getPort() == 443)
                flag = this.noProxy.hasOptionFlag(9);
            else {
                flag = this.noProxy.hasOptionFlag(10);
            }
        }
        return flag ? ConnectionType.DIRECT : null;
    }

    @Override
    public ConnectionType evaluate(ConfigNode node)
    {
        return resolve(node);
    }


    @Override
    public int getMaxUdpPayload()
    {
        int i = this.udpResult.getFlags();
        // A zero flags value maps to 1272. Otherwise the flags value itself is returned.
        return i == 0 ? 1272 : i;
    }
}
