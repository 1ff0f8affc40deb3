/*
 * Fixed default ClientSettings in which almost every query returns a constant, and setEnabled and
 * sync do nothing. The counters and the connection limit return -1, the session and handler
 * factories return null, connection, security and debug return false, and isRunning returns true.
 * resolve does the real work here: it looks names up through InetAddress under a lock and wraps
 * each result in an IpAddress. getSession throws CipherException instead of returning a handler.
 */
package prirono.client;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.StatisticsSource;
import prirono.FailOnStopTask;
import prirono.HandlerFactory;
import prirono.IpAddress;
import prirono.Log2;
import prirono.Monitor;
import prirono.CipherException;
import prirono.Preconditions;
import prirono.Program;
import prirono.ProxyTask2;
import prirono.ScheduledTask;
import prirono.NullService;
import prirono.ServiceChannel;
import prirono.HttpRequestInterceptor;
import prirono.TcpNetwork;
import prirono.sysinfo.SystemInfo;
import prirono.util.xml.AbstractXmlNode;

/**
 * Container of client settings.
 */
public final class DefaultClientSettings implements ClientSettings {
    /**
     * The no-argument form names the settings "java"; ClientLog's static initializer uses it.
     */
    public DefaultClientSettings() {
        this("java");
    }

    public DefaultClientSettings(String name) {
        this.name = name;
    }

    @Override
    public final int getMaxConnections() {
        return -1;
    }

    @Override
    public ProxyTask2 create(Program state, String handler, Runnable runner) {
        return new FailOnStopTask(state, handler, runner);
    }

    @Override
    public final IpAddress resolveSession(IpAddress address) {
        return null;
    }

    @Override
    public final IpAddress[] resolve(String host) throws UnknownHostException {
        InetAddress[] addresses;

        // Lookups share the lock monitor, so concurrent resolve calls through this object wait for
        // one another.
        synchronized (lock) {
            addresses = InetAddress.getAllByName(host);
        }

        // A null result is logged at level 5 before the exception is thrown; an empty one only
        // throws. A successful return therefore always holds at least one address.
        if (addresses == null) {
            Log2.log((Object) ("{%]X9+" + host), 5, "{%]04p");
            throw new UnknownHostException("Null array for host " + host);
        }

        if (addresses.length == 0) {
            throw new UnknownHostException("Empty array for host " + host);
        }

        // One IpAddress per InetAddress in lookup order; a host with two addresses yields a
        // two-element array.
        IpAddress[] ip = new IpAddress[addresses.length];

        for (int i = 0; i < addresses.length; ++i) {
            ip[i] = new IpAddress(addresses[i]);
        }

        return ip;
    }

    @Override
    public long getBytesSent() {
        // ClientLog prints this as "-1" in its startup entry.
        return -1;
    }

    @Override
    public long getBytesReceived() {
        return -1;
    }

    @Override
    public StatisticsSource getListener() {
        return null;
    }

    @Override
    public HttpRequestInterceptor createHandler(AbstractXmlNode node) {
        return null;
    }

    @Override
    public TcpNetwork createSession(AbstractXmlNode node) {
        return null;
    }

    /**
     * No effect: isConnected stays false whatever is passed.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    /**
     * The defaults are fixed at construction and never stored, so there is nothing to write back.
     */
    @Override
    public void sync() {
    }

    @Override
    public void sleepMillis(int interval) {
        // An interruption does not escape as InterruptedException; it is handed to
        // Preconditions.checkArgumentMessage with a false condition.
        try {
            Thread.sleep(interval);
        } catch (InterruptedException ex) {
            Preconditions.checkArgumentMessage(false, "{%]TFK");
        }
    }

    @Override
    public HandlerFactory createSessionWith(final AbstractXmlNode node, int port) {
        return null;
    }

    @Override
    public AuthHandler getSession() {
        // Default settings provide no AuthHandler; every call throws CipherException.
        throw new CipherException();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    /**
     * Default settings run without debug monitoring.
     */
    @Override
    public boolean isDebug() {
        return false;
    }

    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public long getStartTime() {
        // Nothing is stored at construction; each call asks SystemInfo.currentTime again.
        return SystemInfo.currentTime();
    }

    @Override
    public String getVersion() {
        return "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHostName() {
        return SystemInfo.timeSource();
    }

    @Override
    public void start() {
        // Starting only writes a level-15 log entry.
        Log2.log((Object) "{%]caA", 15, "{%]04p");
    }

    @Override
    public ServiceChannel create(final ScheduledTask state) {
        // A new NullService is returned whatever task is passed.
        return new NullService();
    }

    /**
     * Package-visible monitor that serializes the lookups in resolve.
     */
    final Monitor lock = Monitor.monitorOf("{%]NuG");
    private final String name;
}
