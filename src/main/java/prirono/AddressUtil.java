/*
 * Converts between java.net socket addresses and HostPort2 through InetSocketAddress.
 * fromSocketAddress casts, so it accepts only InetSocketAddress input.
 */
package prirono;

public final class AddressUtil
{
  public static HostPort2 fromSocketAddress(java.net.SocketAddress sin)
  {
    final java.net.InetSocketAddress sin2 = (java.net.InetSocketAddress) sin;
    return new HostPort2(sin2.getAddress(), sin2.getPort());
  }

  public static java.net.SocketAddress toSocketAddress(HostPort2 address) {
    return new java.net.InetSocketAddress(address.getInetAddress(), address.getPort());
  }
}
