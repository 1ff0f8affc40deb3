/*
 * Holds a host and a port. It is built either directly or by parsing "host:port" text. Hosts given
 * directly that contain a colon are bracketed as IPv6. equals and hashCode use both fields, and
 * toString and transform both print host, a colon and the port.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.TextAppender;
import prirono.util.Transformer2;
import prirono.util.XmlValues;

public final class HostPort
    implements ConfigMarker, Transformer2 {

  /**
   * Only this constructor applies wrapIpv6. The parsing constructor keeps the host as written.
   */
  public HostPort(String host,
      int port) {

    this.host = wrapIpv6(host);
    this.port = port;
  }

  public HostPort(String address)
      throws LocatedException {
    // A default of -1 makes the port mandatory in the text.
    this(-1, address);
  }

  @Override
  public String toString() {
    return (this.host + ":" + this.port);
  }

  public static String wrapIpv6(String host) {
    // For example, "fe80::1" becomes "[fe80::1]", while "[fe80::1]" and "host" pass through
    // unchanged.
    if (!host.startsWith("[") && host.indexOf(':') >= 0) {
      /** IpV6 without square brackets */
      host = "[" + host + "]";
    }
    return (host);
  }

  public int getPort() {
    return port;
  }

  public String getHost() {
    return host;
  }

  @Override
  public int hashCode() {
    return (this.host.hashCode() + this.port);
  }

  @Override
  public boolean equals(Object o) {
    return (!(o instanceof HostPort))   ? false
            : !this.host.equals(((HostPort)o).host)  ?  false
            : this.port != ((HostPort)o).port  ?  false   : true;
  }

  @Override
  public TextAppender transform(TextAppender out) {
    return (out.appendOrNull(this.host).appendChar(':').appendInt(this.port));
  }

  public HostPort(int defaultPort, String hostnamePort)
      throws LocatedException {
    String host = hostnamePort;
    int port = defaultPort;
    int pos;
    // For "[::1]:80", the "]" is at 4 and the colon at 5, giving host "[::1]" and port 80. Plain
    // "[::1]" falls back to the default port.
    if (host.startsWith("[")) {
      // find either end of host name or the colon
      pos = host.indexOf(']');
      if (pos < 0) {
        throw (new LocatedException("No matching ] found in hostnamePort: " + hostnamePort));
      }
      if (pos == host.length() - 1) {
        pos = -1; // found end of host name
      } else if (host.charAt(pos + 1) != ':') {
        throw (new LocatedException("Must have : after ] in hostnamePort: " + hostnamePort));
      } else {
        ++pos;
      }
    } else {
      pos = host.lastIndexOf(':');
      // A single colon passes, so "host:80" gives host "host". "a:b:c" is rejected. ":80" passes
      // with an empty host because pos is 0.
      if (pos > 0 && pos != host.indexOf(':')) {
        throw (
            new LocatedException(
                "Hostname without [] must not contain ':': " + hostnamePort));
      }
    }
    if (pos < 0) {
      if (defaultPort < 0) {
        throw (new LocatedException("No colon found hostnamePort: " + hostnamePort));
      }
      port = defaultPort;
    } else {
      port = XmlValues.parseInt(host.substring(pos + 1));
      // The char cast keeps the low 16 bits unsigned, so only 0 to 65535 survive. For example,
      // 70000 becomes 4464 and -1 becomes 65535, and both are rejected.
      if (port != (char)port) {
        throw (new LocatedException("Port " + port + " does not fit in 16 bits"));
      }
      host = host.substring(0, pos);
    }

    this.host = host;
    this.port = port;
  }

  private final String host;
  private final int port;

}
