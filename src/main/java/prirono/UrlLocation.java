/*
 * Request location used as a comparable key. It is either scheme plus host plus path, or, with no
 * scheme, a connection plus path. The hash is computed once at construction and checked first in
 * equals.
 */
package prirono;

import prirono.util.BinaryUtil;
import prirono.util.LocatedException;

public class UrlLocation
{
	UrlLocation next;
	final String scheme;
	final String host;
	final String path;
	final int hash;
	ContainerNode connection;
	
	@Override
	public final String toString() {
		return (this.scheme != null) ? (this.scheme + this.host + this.path) : ((this.connection == null) ? this.path : (this.connection.describe() + this.path));
	}
	
	UrlLocation(final HttpEndpoint endpoint, final HttpRequestHeader request) {
		super();
		// Host-header mode always uses http and a port-80 TcpEndpoint built from the endpoint's
		// host.
		if (endpoint.usesHostHeader()) {
			this.scheme = "http://";
			this.host = endpoint.host;
			try {
				// If the address cannot be built, the exception is ignored and connection stays
				// null; scheme and host are still set.
				final HostPort2 addr = new HostPort2(new HostPort(80, this.host));
				this.connection = new TcpEndpoint(addr);
			} catch (LocatedException ex) {
			}
		} else {
			this.connection = endpoint.target;
			if (this.connection instanceof TcpEndpoint) {
				this.scheme = "http://";
				if (endpoint.host != null) {
					this.host = endpoint.host;
				} else {
					final HostPort2 addr = ((TcpEndpoint) this.connection).address;
					// Default ports are left out of the host text: 80 here, 443 for https below.
					if (addr.getPort() == 80) {
						this.host = addr.getAddress().toString();
					} else {
						this.host = addr.toString();
					}
				}
			} else if (this.connection instanceof SslSocketAddress && ((SslSocketAddress) this.connection).inner instanceof TcpEndpoint) {
				this.scheme = "https://";
				if (endpoint.host != null) {
					this.host = endpoint.host;
				} else {
					final HostPort2 addr = ((TcpEndpoint) ((SslSocketAddress) this.connection).inner).address;
					if (addr.getPort() == 443) {
						this.host = addr.getAddress().toString();
					} else {
						this.host = addr.toString();
					}
				}
			} else {
				// A target that is neither TCP nor TLS-over-TCP is identified only by its
				// connection and path.
				this.scheme = null;
				this.host = null;
			}
		}
		this.path = endpoint.path + request.getPath();
		this.hash = this.computeHash();
	}
	
	final String formatWith(final String prefix, final String suffix) {
		return (this.scheme != null) ? (prefix + suffix + " " + this.scheme + this.host + this.path) : ((this.connection == null) ? (prefix + suffix + " " + this.path) : (prefix + suffix + " " + this.connection.describe() + this.path));
	}
	
	/**
	 * Scheme form: scheme, host and 17 times the path hash; otherwise the connection's hash plus
	 * 65 times the path hash.
	 */
	private int computeHash() {
		return (this.scheme != null) ? (this.scheme.hashCode() + this.host.hashCode() + this.path.hashCode() * 17) : (this.connection.hashCode() + this.path.hashCode() * 65);
	}
	
	UrlLocation(final HttpRequestHeader request) {
		super();
		this.scheme = null;
		this.path = request.getPath();
		this.host = request.getHeaderValue(HttpHeaderName.host);
		this.connection = null;
		// Request-only locations hash the path alone; with no scheme, equals ignores the host
		// header.
		this.hash = this.path.hashCode();
	}
	
	UrlLocation(final String url) throws LocatedException {
		super();
		if (url == null) throw new LocatedException("No location given");
		if (url.startsWith("http://")) {
			this.scheme = "http://";
		} else {
			if (!url.startsWith("https://")) throw new LocatedException("Cannot parse \"" + url + "\" as URL");
			this.scheme = "https://";
		}
		// The host is the text between the scheme and the first slash after it, including any port
		// text; without a slash, the path is empty.
		int hostEnd = url.indexOf(47, this.scheme.length());
		if (hostEnd == -1) {
			hostEnd = url.length();
		}
		this.host = url.substring(this.scheme.length(), hostEnd).intern();
		this.path = url.substring(hostEnd);
		this.hash = this.computeHash();
	}
	
	@Override
	public final boolean equals(final Object other) {
		if (other instanceof UrlLocation) {
			final UrlLocation loc = (UrlLocation) other;
			// Hashes are compared first; with no scheme, the connections are compared null-safely
			// instead of the hosts.
			return this.hash == loc.hash && this.scheme == loc.scheme && this.path.equals(loc.path) && ((this.scheme == null) ? BinaryUtil.equalsNullSafe(this.connection, loc.connection) : this.host.equals(loc.host));
		}
		return false;
	}
	
	final HostPort toHostPort() throws LocatedException {
		HostPort result;
		// The default ports are 80 for http and 443 for https; a location with no scheme cannot be
		// expressed.
		if (this.scheme == "http://") {
			result = new HostPort(80, this.host);
		} else {
			if (this.scheme != "https://") throw new LocatedException("cannot express " + this.connection + " as hostname:port");
			result = new HostPort(443, this.host);
		}
		return result;
	}
	
	final boolean isDirect() {
		return this.connection == null && this.scheme == null;
	}
}
