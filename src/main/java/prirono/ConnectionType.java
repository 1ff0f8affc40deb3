/*
 * Describes one way of reaching a host. It is either a single set of flags (plain TCP, HTTP/1.0,
 * HTTP/1.1, delay permission, proxy tunnel, HTTP proxy, authentication) or a composite that holds
 * one ConnectionType per slot in members. The DIRECT constant is built through the package
 * constructor with a null members array, and expand spreads it across slots. getCost ranks a type
 * when choosing between routes, and a composite takes the cost of its cheapest member. toString
 * gives a compact label for logs.
 */
package prirono;

import prirono.client.ClientLog;
import prirono.client.ClientProvider;

public final class ConnectionType {
    public final boolean pureTcp;
    public final boolean http10;
    public final boolean http11;
    public final boolean delayAllowed;
    public final boolean proxyTunnel;
    public final boolean httpProxy;
    public final ClientProvider auth;
    public final HostPort2 proxyAddress;
    public final TcpAddress localAddress;
    public static final ConnectionType DIRECT;
    /**
     * Non-null only for composite types. When it is set, toString, getCost and expand read these
     * entries and ignore the flag fields. Entries may be null, and getCost skips them.
     */
    final ConnectionType[] members;

    /**
     * Sets every flag to the permissive defaults, with no proxy, auth or local address. Passing
     * null yields a plain direct type, and passing an array yields a composite.
     */
    ConnectionType(ConnectionType[] types) {
        this.pureTcp = true;
        this.http10 = true;
        this.http11 = true;
        this.delayAllowed = true;
        this.proxyTunnel = false;
        this.httpProxy = false;
        this.auth = null;
        this.proxyAddress = null;
        this.localAddress = null;
        this.members = types;
    }

    public String toString() {
        if (this == DIRECT) {
            return "direct";
        }
        prirono.util.TextBuffer tb = new prirono.util.TextBuffer();
        // A composite prints as its members in brackets, so two DIRECT members give
        // "[direct,direct]".
        if (this.members != null) {
            ConnectionType[] now = this.members;
            int len = now.length;
            int i = 0;
            while (i < len) {
                ConnectionType type = now[i];
                tb.putChar(tb.isEmpty() ? '[' : ',').appendObject(type);
                i++;
            }
            tb.putChar(']');
        } else {
            // Each set flag adds a slash-prefixed token, and the leading slash is cut off at the
            // end. A type with only http11 and delayAllowed set prints "http11". The delay token
            // is written when delayAllowed is false.
            if (this.pureTcp) {
                tb.appendOrNull("/pureTcp");
            }
            if (this.http10) {
                tb.appendOrNull("/http10");
            }
            if (this.http11) {
                tb.appendOrNull("/http11");
            }
            if (!this.delayAllowed) {
                tb.appendOrNull("/delay");
            }
            if (this.auth != null) {
                tb.appendOrNull("/auth");
            }
            if (this.proxyTunnel) {
                tb.appendOrNull(new StringBuilder("/proxytunnel:").append(this.proxyAddress).toString());
            }
            if (this.httpProxy) {
                tb.appendOrNull(new StringBuilder("/httpproxy:").append(this.proxyAddress).toString());
            }
            if (this.localAddress != null) {
                tb.appendOrNull(new StringBuilder("/local:").append(this.localAddress).toString());
            }
            // With no token at all, the label is "noconnection" rather than an empty string.
            return tb.length() == 0 ? "noconnection" : tb.toString().substring(1);
        }
        return tb.toString();
    }

    public ConnectionType(boolean tcp, boolean http10, boolean http11, boolean delayAllowed, boolean proxyTunnel, boolean httpProxy, boolean auth, HostPort2 proxy) {
        this.members = null;
        this.pureTcp = tcp;
        this.http10 = http10;
        this.http11 = http11;
        this.delayAllowed = delayAllowed;
        this.proxyTunnel = proxyTunnel;
        this.httpProxy = httpProxy;
        // The boolean only decides whether the provider from ClientLog.getSettings() is attached.
        this.auth = auth ? ClientLog.getSettings() : null;
        this.proxyAddress = proxy;
        this.localAddress = null;
        // A tunnel or HTTP proxy type must come with a proxy address. Neither constructor sets
        // localAddress.
        Preconditions.checkArgument(!isProxied() || proxy != null);
    }

    /**
     * Lower is cheaper: direct costs 0, a proxy tunnel 20, an HTTP proxy 50 and an HTTP proxy with
     * auth 75. The tunnel test comes first, so a type with both proxy flags costs 20.
     */
    public int getCost() {
        if (this.members != null) {
            // A composite costs as much as its cheapest non-null member, and stays at 9999 when
            // there is none. The loop stops early once a member reaches 0.
            int result = 9999;
            ConnectionType[] now = this.members;
            int len = now.length;
            int i = 0;
            while (i < len) {
                ConnectionType type = now[i];
                if (type != null) {
                    result = Math.min(result, type.getCost());
                    if (result == 0) {
                        break;
                    }
                }
                i++;
            }
            return result;
        } else if (this.proxyTunnel) {
            return 20;
        } else {
            if (!this.httpProxy) {
                return 0;
            }
            if (this.auth != null) {
                return 75;
            }
            return 50;
        }
    }

    /**
     * Returns one type per slot. A composite must have exactly count members and returns its own
     * array, not a copy. Otherwise only DIRECT passes the check and is repeated, so expand(3) on
     * DIRECT gives three references to DIRECT.
     */
    public final ConnectionType[] expand(int count) {
        boolean z = true;
        ConnectionType[] result;
        int i;
        if (this.members != null) {
            if (count != this.members.length) {
                z = false;
            }
            Preconditions.checkArgument(z);
            return this.members;
        }
        if (this != DIRECT) {
            z = false;
        }
        Preconditions.checkArgument(z);
        result = new ConnectionType[count];
        for (i = 0; i < count; i++) {
            result[i] = this;
        }
        return result;
    }

    public boolean isProxied() {
        return this.proxyTunnel || this.httpProxy;
    }

    static {
        DIRECT = new ConnectionType(null);
    }
}
