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

    public abstract SocketManager2 getStats();

    public abstract StreamFactory3 getSettings();

    public abstract String getLocale();

    public abstract String getName();

    public abstract String getVersion();

    public abstract boolean isActive();

    public abstract AbstractXmlNode getConfig();

    public abstract TimestampedEntry getTimer();

    public abstract Program getExecutor();

    public abstract HostName getHostName();
}
