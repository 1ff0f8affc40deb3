/*
 * Converts IP addresses between text, byte arrays and ints, and hands out a shared HostResolver
 * for name lookups. parseAddress turns "localhost", dotted IPv4 or IPv6 text into 4 or 16 bytes.
 * The IPv6 text may be in brackets, use :: compression or end in a dotted IPv4 tail, and
 * IPv4-mapped results are folded back to 4 bytes through unmapIPv4. addressToString goes the other
 * way, while readInt, intToBytes and intToString move between big-endian bytes and ints. The
 * resolver is created lazily under a static lock and then reused by lookupHost.
 */
package prirono;

import java.net.UnknownHostException;

import prirono.client.ClientLog;
import prirono.util.Hasher;
import prirono.util.LocatedException;
import prirono.util.TextBuffer;
import prirono.util.XmlValues;

public class IpAddresses implements NameResolver {
    private static HostResolver resolver = null;
    private static HostResolver cachedResolver = null;
    /**
     * Monitor that guards the lazy creation of the resolver in getResolver.
     */
    private static final StringDecoder lock;
    // prefix of IPv4-mapped IPv6 addresses (::ffff:a.b.c.d)
    private static final byte[] ipv4MappedPrefix;

    /**
     * Delegates to the shared resolver, which is created on the first call.
     */
    public static IpAddress[] lookupHost(String name) throws UnknownHostException {
        return getResolver().resolve(name);
    }

    public static byte[] parseAddress(String literal) throws LocatedException {
        byte[] result;
        if (literal.equalsIgnoreCase("localhost")) {
            result = IpAddress.LOOPBACK_V4.address;
        } else {
            if (literal.startsWith("[") && literal.endsWith("]")) {
                literal = literal.substring(1, literal.length() - 1);
            }
            int colon = literal.lastIndexOf(':');
            int start;
            if (colon >= 0) {
                if (literal.indexOf('.') > colon) {
                    int trail = addressToInt(parseAddress(literal.substring(colon + 1)));
                    literal = new StringBuilder(String.valueOf(literal.substring(0, ++colon))).append(Integer.toHexString(trail >>> 16)).append(":").append(Integer.toHexString(trail & 65535)).toString();
                }
                // One colon of a leading or trailing "::" is dropped so that the gap becomes a
                // single empty part. Plain "::" is the all-zero address.
                if (literal.startsWith("::")) {
                    if (literal.length() == 2) {
                        return new byte[16];
                    }
                    literal = literal.substring(1);
                } else if (literal.startsWith(":")) {
                    throw new LocatedException("An IP address cannot start with colon");
                } else if (literal.endsWith("::")) {
                    literal = literal.substring(0, literal.length() - 1);
                }
                int n;
                int len;
                int accum;
                int piece;
                byte[] buf;
                String part = null;
                String[] parts = prirono.util.StringFormat.split(literal, ':', true);
                if (parts.length > 8) {
                    throw new LocatedException(new StringBuilder("\"").append(literal).append("\" has too many colons to be an IPv6 address").toString());
                }
                buf = new byte[16];
                // accum counts the groups that are not written out, and the +1 applied at an empty
                // part covers that part itself. For ":1", left from "::1", the parts are an empty
                // one and "1", so accum is 6. The empty part moves piece to (6+1)*2 = 14, and "1"
                // fills bytes 14 and 15.
                accum = 8 - parts.length;
                piece = 0;
                try {
                    for (n = 0; n < parts.length; ++n) {
                        part = parts[n];
                        if (part.length() == 0) {
                            // an empty part stands for all the groups left out by "::"
                            piece = (accum + 1) * 2 + piece;
                            accum = 0;
                            continue;
                        }
                        // Each group is parsed as hex and stored big-endian in two bytes starting
                        // at piece.
                        len = Integer.parseInt(parts[n], 16);
                        if (len < 0 || len > 65535) {
                            throw new LocatedException(new StringBuilder("\"").append(part).append("\" has too many bits").toString());
                        }
                        start = piece + 1;
                        buf[piece] = (byte) (len >> 8);
                        piece = start + 1;
                        buf[start] = (byte) len;
                    }
                } catch (NumberFormatException fe) {
                    throw new LocatedException(new StringBuilder("\"").append(part).append("\" is not a valid hex number").toString());
                }
                // A non-zero accum means no empty part absorbed the missing groups, so fewer than
                // eight groups were given without "::".
                if (accum != 0) {
                    throw new LocatedException(new StringBuilder(String.valueOf(literal)).append(" is too short for an IPv6 address").toString());
                }
                // An IPv4-mapped result comes back in its 4-byte IPv4 form.
                result = unmapIPv4(buf);
            } else {
                String[] parts = prirono.util.StringFormat.split(literal, '.', true);
                if (parts.length != 4) {
                    throw new LocatedException(new StringBuilder("\nWhile parsing \"").append(literal).append("\":\nA dotted-decimal IP adress must have 4 components.").toString());
                }
                result = new byte[4];
                for (start = 0; start < 4; ++start) {
                    int val = XmlValues.parseInt(parts[start]);
                    if (val < 0 || val > 255) {
                        throw new LocatedException(new StringBuilder("\nWhile parsing \"").append(literal).append("\":\nDotted-decimal component '").append(parts[start]).append("' is not a byte").toString());
                    }
                    result[start] = (byte) val;
                }
            }
        }
        return result;
    }

    public static int addressToInt(byte[] addr) {
        int result;
        if (addr.length == 4) {
            result = readInt(addr, 0);
        } else {
            Hasher hasher = new Hasher();
            hasher.addBytes(addr);
            result = hasher.hash();
        }
        return result;
    }

    public static String addressToString(byte[] addr) {
        TextBuffer tb = new TextBuffer(40);
        int n;
        int n2;
        // IPv4 prints as dotted decimal, and arrays of any length other than 4 or 16 give an empty
        // string.
        if (addr.length == 4) {
            tb.writeInt(addr[0] & 255).putChar('.').writeInt(addr[1] & 255).putChar('.').writeInt(addr[2] & 255).putChar('.').writeInt(addr[3] & 255);
        } else if (addr.length == 16) {
            // n: inside the run of zero groups written as "::"; used: that run was written already
            n = 0;
            int used = 0;
            int[] shorts = new int[8];
            for (n2 = 0; n2 < 8; ++n2) {
                shorts[n2] = ((addr[n2 * 2] & 255) << 8) + (addr[n2 * 2 + 1] & 255);
            }
            // Only the first run of two or more zero groups strictly between the first and last
            // group is shortened, and a lone zero group prints as "0". For example,
            // 2001:db8:0:0:0:0:0:1 prints as "2001:db8::1". The all-zero address prints as "0::0",
            // because groups 0 and 7 are always written.
            for (n2 = 0; n2 < 8; ++n2) {
                if (shorts[n2] == 0 && n2 != 0 && n2 != 7) {
                    if (n != 0) {
                        continue;
                    }
                    if (used == 0 && n2 != 7 && shorts[n2 + 1] == 0) {
                        tb.appendOrNull("::");
                        n = 1;
                        continue;
                    }
                }
                // The first group after the run needs no colon, because "::" already supplies one.
                if (n != 0) {
                    n = 0;
                    used = 1;
                } else if (n2 != 0) {
                    tb.putChar(':');
                }
                tb.appendOrNull(Integer.toHexString(shorts[n2]));
            }
        }
        return tb.toString();
    }

    public static int readInt(byte[] arr, int offset) {
        // Adding 256 and masking with 255 yields each byte's unsigned value, and the four bytes
        // are combined big-endian.
        return ((arr[offset + 0] + 256) & 255) << 24 | (((arr[offset + 1] + 256) & 255) << 16) | (((arr[offset + 2] + 256) & 255) << 8) | ((arr[offset + 3] + 256) & 255);
    }

    /**
     * The IpLiteralResolver is created on first use under the lock. After that, every call returns
     * the same instance.
     */
    static HostResolver getResolver() {
        // cachedResolver is checked and set only while lock is held, so concurrent first callers
        // share one instance.
        synchronized (lock) {
            if (cachedResolver == null) {
                if (resolver == null) {
                    resolver = new IpLiteralResolver(ClientLog.getSettings());
                }
                cachedResolver = resolver;
            }
            return cachedResolver;
        }
    }

    static byte[] unmapIPv4(byte[] addr) {
        if (addr.length == 16 && prirono.util.ArrayUtils.equalsPrefix(addr, ipv4MappedPrefix, 12)) {
            byte[] unmapped = new byte[4];
            System.arraycopy(addr, 12, unmapped, 0, 4);
            return unmapped;
        }
        return addr;
    }

    public static boolean isIpLiteral(String hostname) {
        return hostname.indexOf(58) >= 0 || (hostname.length() > 0 && Character.isDigit(hostname.charAt(hostname.length() - 1)) && hostname.indexOf(46) != -1);
    }

    public static String intToString(int value) {
        return addressToString(intToBytes(value));
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) ((value >> 24) & 255), (byte) ((value >> 16) & 255), (byte) ((value >> 8) & 255), (byte) (value & 255)};
    }

    /**
     * Builds a mask whose top bits are set, so 24 gives 0xFFFFFF00. The long arithmetic lets 32
     * produce all ones, and 0 gives 0.
     */
    public static int netmask(int bits) {
        return ((int) ((1L << bits) - 1L)) << (32 - bits);
    }

    static {
        lock = StringDecoder.of("{%]Zkf");
        byte[] prefix = new byte[12];
        prefix[10] = (byte) -1;
        prefix[11] = (byte) -1;
        ipv4MappedPrefix = prefix;
    }
}
