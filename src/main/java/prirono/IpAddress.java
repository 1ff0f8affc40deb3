package prirono;

import java.net.InetAddress;
import java.net.UnknownHostException;
import prirono.util.ArrayUtils;
import prirono.util.LocatedException;

/**
 * Holds an IPv4 (4-byte) or IPv6 (16-byte) address. The text and hash are computed once, at
 * construction.
 */
public final class IpAddress {

    /**
     * Every all-zero address shares one of these arrays, so isWildcard can test by identity
     * instead of comparing bytes.
     */
    private static final byte[] ANY_V4_BYTES = new byte[4];
    private static final byte[] ANY_V6_BYTES = new byte[16];

    public static final IpAddress ANY_V4 = new IpAddress(ANY_V4_BYTES);
    public static final IpAddress LOOPBACK_V4 = new IpAddress(127, 0, 0, 1);
    public static final IpAddress LOOPBACK_V6;

    static {
        byte[] loopback = new byte[16];
        loopback[15] = 1;
        // No copy is needed because this array is local and never escapes.
        LOOPBACK_V6 = new IpAddress(loopback, false);
    }

    protected final byte[] address;
    protected final String text;
    protected final int hash;
    protected InetAddress inetAddress;

    public IpAddress(int n0, int n1, int n2, int n3) {
        this(new byte[]{(byte) n0, (byte) n1, (byte) n2, (byte) n3}, false);
    }

    /**
     * Copies the caller's array, so later writes to it cannot change this address.
     */
    public IpAddress(byte[] address) {
        this(address, true);
    }

    public IpAddress(InetAddress source) {
        this(source.getAddress(), false);
        inetAddress = source;
    }

    public IpAddress(int address) {
        this(IpAddresses.intToBytes(address), false);
    }

    public IpAddress(String address) throws LocatedException {
        this(IpAddresses.parseAddress(address), false);
    }

    public IpAddress(byte[] address, boolean copy) {
        if (address.length != 4 && address.length != 16) {
            Preconditions.checkArgumentMessage(false, "{%]LG/" + address.length);
        }
        // An all-zero input is swapped for the shared array, and the caller's array is not kept.
        // This is what makes isWildcard's reference test work.
        if (isAllZeros(address)) {
            this.address = address.length == 4 ? ANY_V4_BYTES : ANY_V6_BYTES;
        } else {
            this.address = copy ? address.clone() : address;
        }
        // text and hash are taken from the argument, which holds the same bytes as this.address.
        text = IpAddresses.addressToString(address);
        hash = IpAddresses.addressToInt(address);
    }

    private boolean isAllZeros(byte[] array) {
        boolean isAllZero = false;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != 0) {
                return isAllZero;
            }
        }
        return isAllZero = true;
    }

    public boolean isLoopback() {
        boolean is = false;
        if (address.length == 4) {
            // For IPv4 the whole 127.x.x.x block counts as loopback. For IPv6 only the single
            // address ending in 1 does.
            if (address[0] == 127) {
                is = true;
            }
        } else {
            is = ArrayUtils.equalsBytes(address, LOOPBACK_V6.address);
        }
        return is;
    }

    public boolean equals(Object obj) {
        boolean is = false;
        // The hashes are compared first as a cheap reject before the byte comparison.
        if (obj instanceof IpAddress) {
            IpAddress ip = (IpAddress) obj;
            is = hash == ip.hash && ArrayUtils.equalsBytes(address, ip.address);
        }
        return is;
    }

    public final boolean sameAs(IpAddress a) {
        return a != null && hash == a.hash && ArrayUtils.equalsBytes(address, a.address);
    }

    public int hashCode() {
        return hash;
    }

    public int toInt() {
        // Only defined for 4-byte addresses; it returns the cached hash.
        Preconditions.checkState(address.length == 4);
        return hash;
    }

    /**
     * Created on first use and cached. The checked lookup failure is rethrown unchecked.
     */
    public InetAddress toInetAddress() {
        if (inetAddress == null) {
            try {
                inetAddress = InetAddress.getByAddress(address);
            } catch (UnknownHostException ex) {
                throw new RuntimeException(ex);
            }
        }
        return inetAddress;
    }

    public String formatAddress() {
        // IPv6 text is bracketed so a following ":port" stays unambiguous.
        return address.length == 4 ? text : "[" + text + "]";
    }

    public boolean isWildcard() {
        return address == ANY_V4_BYTES || address == ANY_V6_BYTES;
    }

    /**
     * True for an address that names no particular host (the wildcard), so a route to it is
     * open to whatever host name the request gives.
     */
    public boolean acceptsAnyHost() {
        return isWildcard();
    }

    public String toString() {
        return text;
    }

    public static IpAddress resolve(String name)
            throws UnknownHostException {
        // Only the first address the lookup returns is used.
        return IpAddresses.getResolver().lookupHost(name)[0];
    }
}
