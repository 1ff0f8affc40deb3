package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;

import prirono.util.LocatedException;

public final class HostPort2 extends IpAddresses implements ConfigMarker {

    @Override
    public boolean equals(Object o) {
        boolean r = false;
        // Two instances are equal when the ports match and ip.sameAs holds. matchesEndpoint
        // applies the same test.
        if (o != null && o instanceof HostPort2) {
            HostPort2 other = (HostPort2) o;
            r = port == other.port && ip.sameAs(other.ip);
        }
        return r;
    }

    @Override
    public int hashCode() {
        return port + ip.hashCode();
    }

    public HostPort2(HostPort hp) throws LocatedException {
        this(new IpAddress(hp.getHost()), hp.getPort());
    }

    public HostPort2(byte[] raw, int port) {
        this(new IpAddress(raw), port);
    }

    public HostPort2(IpAddress address, int port) {
        ip = address;
        this.port = port;
    }

    @Override
    public String toString() {
        // Built once and cached. ip and port are final, so the cached text cannot go stale.
        if (cachedString == null) {
            cachedString = new StringBuilder(String.valueOf(ip.formatAddress())).append(":")
                    .append(port).toString();
        }
        return cachedString;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return ip.toString();
    }

    public boolean matchesAddress(IpAddress o) {
        return ip.sameAs(o);
    }

    public boolean matchesEndpoint(HostPort2 o) {
        return o != null && port == o.port && ip.sameAs(o.ip);
    }

    public HostPort2(int ip, int port) {
        this(new IpAddress(ip), port);
    }

    public int getIpv4Int() {
        return ip.toInt();
    }

    private byte[] rawBytes;
    private String cachedString;

    /**
     * The any-address and the loopback address, both with port 0.
     */
    public static final HostPort2 DEFAULT_ADDRESS = new HostPort2(IpAddress.ANY_V4, 0);
    public static final HostPort2 ALTERNATE_ADDRESS = new HostPort2(IpAddress.LOOPBACK_V4,
            0);

    /**
     * Resolves the host through IpAddress.resolve, whereas the HostPort2(HostPort) constructor
     * passes the host string to new IpAddress.
     */
    public static HostPort2 fromHostPort(HostPort ad) throws UnknownHostException {
        return new HostPort2(IpAddress.resolve(ad.getHost()), ad.getPort());
    }

    public static HostPort2 parse(String description)
            throws UnknownHostException, LocatedException {
        return fromHostPort(new HostPort(description));
    }

    public InetAddress getInetAddress() {
        return ip.toInetAddress();
    }

    public HostPort2(String address) throws LocatedException {
        this(new HostPort(address));
    }

    public HostPort2(InetAddress inet, int port) {
        this(new IpAddress(inet), port);
    }

    /**
     * The IP address.
     */
    private final IpAddress ip;
    private final int port;

    /**
     * Returns the address bytes followed by the port in two bytes, high byte first. For example, a
     * 4-byte address with port 8080 (0x1F90) gives 6 bytes ending 0x1F, 0x90. The array is cached,
     * and every call returns the same instance.
     */
    public byte[] toBytes() {
        if (rawBytes == null) {
            int len = ip.address.length;
            rawBytes = new byte[len + 2];
            System.arraycopy(ip.address, 0, rawBytes, 0, len);
            // Only the low 16 bits of port are kept.
            rawBytes[len] = (byte) (port >> 8);
            rawBytes[len + 1] = (byte) port;
        }
        return rawBytes;
    }

    public IpAddress getAddress() {
        return ip;
    }

    /**
     * The kind of destination this names, given by its address.
     */
    public IpAddress getKind() {
        return ip;
    }

}
