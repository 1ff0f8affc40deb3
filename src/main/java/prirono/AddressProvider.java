package prirono;

import prirono.util.xml.AbstractXmlNode;

/**
 * The running client as the engine sees it: its configuration, properties, background Program,
 * connection manager, time source and the sessions it has opened.
 */
public abstract class AddressProvider {

    /**
     * @return the property stored under name, or null
     */
    public abstract Object getProperty(String name);

    /**
     * A null value reads the property; any other value stores it and returns the previous one.
     */
    public abstract Object getProperty(String name, Object value);

    /**
     * @return the session the factory made for this provider, made again when no longer usable
     */
    public abstract Endpoint2 createSession(TransportFactory factory);

    public abstract ListenerRegistry getClient();

    public abstract SocketSystem getStats();

    public abstract StreamFactory3 getSettings();

    public abstract String getVariant();

    public abstract String getName();

    public abstract String getVersion();

    public abstract boolean isActive();

    public abstract AbstractXmlNode getConfig();

    public abstract TimestampedEntry getTimer();

    public abstract Program getExecutor();

    public abstract HostName getHostName();

    /**
     * An address set for name, read from the properties and then from the configuration. When
     * nothing is set, optional names give null and others "-" (use the defaults).
     */
    public String getAddressOverride(String name, boolean optional, boolean fromConfig) {
        Object value = getProperty(name);
        if (value == null && fromConfig && getConfig() != null) {
            value = getConfig().getAttribute(name, null);
        }
        if (value == null) {
            return optional ? null : "-";
        }
        return value.toString();
    }

    /**
     * @return the object stored under name in the properties, or null
     */
    public Object lookup(String name) {
        return getProperty(name);
    }

    /**
     * The root of the statistics this client keeps, on its background program.
     */
    public RouteHandle getStatsRoot() {
        return getExecutor().statsGroup;
    }

    /**
     * The key of this client's registries: the client itself.
     */
    public AddressProvider getScope() {
        return this;
    }

    public void warn(String id, String message) {
        Log2.log((Object) message, 5, id);
    }

    /**
     * Address of one of the client's service hosts; secure is kept for the caller's scheme.
     */
    public HostPort createAddress(String host, int port, boolean secure) {
        return new HostPort(host, port);
    }
}
