/*
 * URL held as a lower-cased, interned scheme, a host, a port and a LinkUri path. The string
 * constructor splits out scheme, authority and path, defaults to http when there is no "://", and
 * rejects that case in strict mode. Schemes without a default port, file and dir, skip authority
 * parsing and get port -1. toString and getHostPort omit the port when it matches the scheme
 * default, equality ignores case in scheme and host, and attribute lookups go to the path.
 */
package prirono;

import prirono.util.Labeled;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.xml.XmlAttributed;

import java.util.Locale;

public final class Url implements XmlAttributed {
    private String scheme;
    private String host;
    private int port;
    private final LinkUri path;

    @Override
    public String toString() {
        String prefix;
        if (this.scheme.length() == 0) {
            prefix = "/";
        } else {
            prefix = this.scheme + "://";
        }

        String hostPort = this.getHostPort();
        String pathText = this.path.toString();
        return pathText.length() != 0 && pathText.charAt(0) == '/' ? prefix + hostPort + pathText : prefix + hostPort + "/" + pathText;
    }

    public Url(Url base, LinkUri newPath) {
        this.scheme = "";
        this.host = "";
        this.port = 0;
        this.scheme = base.scheme;
        this.host = base.host;
        this.port = base.port;
        this.path = new LinkUri(newPath);
    }

    public Url(String url, boolean strict) throws LocatedException {
        int defaultPort;
        if (url == null) {
            throw new LocatedException("Null is not a valid url");
        } else if (url.indexOf(32) != -1) {
            throw new LocatedException("Urls cannot contain spaces (use %20) '" + url + "'");
        } else {
            this.scheme = "";
            this.host = "";
            this.port = 0;
            int schemeEnd = url.indexOf("://");
            int pos;
            if (schemeEnd < 0) {
                if (strict) {
                    throw new LocatedException("Not a strictly valid url \"" + url + "\"");
                }

                this.scheme = "http";
                defaultPort = 80;
                pos = 0;
            } else {
                // Interning lets getDefaultPort compare schemes with ==.
                this.scheme = StringFormat.decapitalize(url.substring(0, schemeEnd)).intern();
                // Must follow the scheme assignment, because getDefaultPort reads this.scheme.
                defaultPort = this.getDefaultPort();
                pos = schemeEnd + 3;
            }

            if (defaultPort != -1) {
                int slash = url.indexOf('/', pos);
                int start = pos;

                // skip leading slashes before the authority
                for(pos = slash; pos == start; pos = url.indexOf('/', start)) {
                    ++start;
                }

                int query = url.indexOf(63, start);
                if (query != -1 && (pos < 0 || query < pos)) {
                    pos = query;
                }

                // With no slash or query, the authority runs to the end and the path below is
                // empty.
                if (pos < 0) {
                    pos = url.length();
                }

                String authority = url.substring(start, pos);
                HostPort hostPort = new HostPort(defaultPort, authority);
                this.host = hostPort.getHost();
                this.port = hostPort.getPort();
            } else {
                this.port = -1;
            }

            if (pos == url.length()) {
                this.path = new LinkUri();
            } else {
                this.path = new LinkUri(url.substring(pos));
            }

        }
    }

    public Url(Url other) {
        this(other, other.path);
    }

    @Override
    public String getAttribute(String name, String fallback) {
        return this.path.getAttribute(name, fallback);
    }

    public int getDefaultPort() {
        int defaultPort = 80;
        // The == checks rely on the interned scheme. Results: http 80, https 443, file and dir -1,
        // any scheme starting with rtmp 1935, rtsp 554, and anything else 80.
        if (this.scheme != "http") {
            if (this.scheme == "https") {
                defaultPort = 443;
            } else if (this.scheme != "file" && this.scheme != "dir") {
                if (this.scheme.startsWith("rtmp")) {
                    defaultPort = 1935;
                } else if (this.scheme == "rtsp") {
                    defaultPort = 554;
                }
            } else {
                defaultPort = -1;
            }
        }

        return defaultPort;
    }

    @Override
    public boolean hasAttribute(String name) {
        return this.path.hasAttribute(name);
    }

    public HostPort getAuthority() {
        return new HostPort(this.host, this.port);
    }

    public Url(String scheme, String host, int port, LinkUri path) {
        this.scheme = "";
        this.host = "";
        this.port = 0;
        // A null scheme or host is rejected before any field is replaced.
        Preconditions.checkArgument(scheme != null && host != null);
        this.scheme = StringFormat.decapitalize(scheme).intern();
        this.host = HostPort.wrapIpv6(host);
        this.port = port;
        this.path = new LinkUri(path);
    }

    @Override
    public String requireAttribute(String name) throws LocatedException {
        return this.path.requireAttribute(name);
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other instanceof Url) {
            Url url = (Url)other;
            // Ports must match exactly; 80 and the default are not treated as the same unless the
            // stored values are equal.
            if (this.port == url.port && this.scheme.equalsIgnoreCase(url.scheme) && this.host.equalsIgnoreCase(url.host) && this.path.equals(url.path)) {
                equal = true;
            }
        }

        return equal;
    }

    public Url(String scheme, HostPort hostPort, LinkUri path) {
        this(scheme, hostPort.getHost(), hostPort.getPort(), path);
    }

    public String getHost() {
        return this.host;
    }

    public Url(String url) throws LocatedException {
        this(url, false);
    }

    @Override
    public int hashCode() {
        // Lower-casing scheme and host makes URLs that differ only in ASCII case hash alike,
        // matching equalsIgnoreCase in equals.
        return this.scheme.toLowerCase(Locale.ROOT).hashCode() + this.host.toLowerCase(Locale.ROOT).hashCode() + this.port + this.path.hashCode();
    }

    public void setHost(String host) {
        this.host = HostPort.wrapIpv6(host);
    }

    public String getPath() {
        return this.path.getPath();
    }

    @Override
    public Labeled getNode(String name) {
        return null;
    }

    public String getHostPort() {
        // For http, port 80 gives "host" and 8080 gives "host:8080". A file URL's port -1 equals
        // its default, so only the host is shown.
        return this.port == this.getDefaultPort() ? this.host : this.host + ":" + this.port;
    }
}
