/*
 * Reads typed values (ints, longs, booleans, durations, IP addresses, host-port pairs, subnet
 * sets, URLs, base64 bytes, key-value tables) from an XmlAttributed node's attributes, from a
 * Transformer2 keyed lookup, or from plain strings. Strict getters require the attribute and
 * rethrow parse failures tagged with node.getNode(key); Or and default getters return the supplied
 * value when node, attribute or parse is missing or bad, some of them logging the failure. The
 * getters share the parse methods, so a rule changed in parseInt, parseLongLiteral or parseBoolean
 * changes every getter built on it.
 */
package prirono.util;

import prirono.HostPort;
import prirono.HostPort2;
import prirono.IpAddress;
import prirono.IpSubnetSet;
import prirono.Log2;
import prirono.PairComparator;
import prirono.Url;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Transformer2;
import prirono.util.xml.XmlAttributed;

public final class XmlValues {
    // Reads an optionally negative decimal number and applies the sign; returns 0 if the value is not purely numeric.
    private static int parseSignedNumber(XmlAttributed node, int sign, String key, String value) {
        int num = 0;

        for (int pos = 0; pos < value.length(); ++pos) {
            char c = value.charAt(pos);
            // A '-' counts only as the first char and flips the given sign, so sign -1 with "-30"
            // yields 30. An empty value or a lone "-" yields 0.
            if (pos == 0 && c == '-') {
                sign = -sign;
            } else {
                // Any non-digit returns 0 at once, which sends getDuration to the duration parser;
                // "12a" returns 0 here. Character.isDigit also accepts non-ASCII decimal digits,
                // which Character.digit converts.
                if (!Character.isDigit(c)) {
                    return 0;
                }

                num = num * 10 + Character.digit(c, 10);
            }
        }

        num *= sign;
        // Logs each value that gets this far with the node's label, the raw text and the number
        // rendered by DurationFormat.detailedString.
        Log2.log((Object) (node.getNode(key).getLabel2() + "{%]ZQ/" + value + "{%]ihQ" + DurationFormat.detailedString(num) + "{%]ZAf"), 12, "{%]dIn");
        return num;
    }

    /**
     * Returns defaultValue when node is null, the attribute is absent or parseInt fails; only the
     * parse failure is logged.
     */
    public static int getInt(XmlAttributed node, String key, int defaultValue) {
        if (node != null) {
            String value = node.getAttribute(key, null);
            if (value != null) {
                try {
                    defaultValue = parseInt(value);
                } catch (LocatedException ex) {
                    logAttributeError(node, key, ex);
                }
            }
        }

        return defaultValue;
    }

    public static int getIntStrict(XmlAttributed node, String key) throws LocatedException {
        String value = node.requireAttribute(key);

        try {
            return parseInt(value);
        } catch (LocatedException ex) {
            throw ex.withPrefix(node.getNode(key));
        }
    }

    /**
     * A Number is converted with longValue; any other non-null value must be a String, or the cast
     * throws ClassCastException, and an unparsable String leaves defaultValue. A null source or
     * value also returns defaultValue.
     */
    public static long getLong(Transformer2 source, String key, long defaultValue) {
        if (source != null) {
            Object value = source.transform(key);
            if (value != null) {
                if (value instanceof Number) {
                    defaultValue = ((Number) value).longValue();
                } else {
                    defaultValue = parseLongOr((String) value, defaultValue);
                }
            }
        }

        return defaultValue;
    }

    /**
     * HostPort splits the text and its host part is parsed again as an IpAddress; any
     * LocatedException propagates.
     */
    private static HostPort2 parseOctoipp(String value) throws LocatedException {
        HostPort hostPort = new HostPort(value);
        return new HostPort2(new IpAddress(hostPort.getHost()), hostPort.getPort());
    }

    /**
     * Decimal form of 2^64 - 1, the largest unsigned 64-bit value; its length caps the input
     * length and its digits bound a 20-digit input.
     */
    private static final String MAX_UNSIGNED_LONG = "18446744073709551615";

    public static long parseUnsignedLong(String value) throws LocatedException {
        boolean valid = value.length() != 0 && value.length() <= MAX_UNSIGNED_LONG.length();
        // A value with as many digits as the maximum must not exceed it
        if (valid && value.length() == MAX_UNSIGNED_LONG.length()) {
            // Compares digit by digit from the left: the first digit above the maximum's rejects
            // the value, the first below accepts it, so "18446744073709551616" is rejected at its
            // last digit.
            for (int i = 0; i < value.length(); ++i) {
                char c = value.charAt(i);
                int diff = c - MAX_UNSIGNED_LONG.charAt(i);
                if (diff > 0) {
                    valid = false;
                    break;
                }

                if (diff < 0) {
                    break;
                }
            }
        }

        if (valid) {
            char c = value.charAt(0);
            if (Character.isDigit(c)) {
                // Accumulates with wrapping long arithmetic, so values above Long.MAX_VALUE come
                // back as negative longs with the same 64 bits: the maximum string yields -1L.
                long l = c - 48;

                int i = 1;
                for (; i < value.length(); ++i) {
                    c = value.charAt(i);
                    if (!Character.isDigit(c)) {
                        break;
                    }

                    l = l * 10L + c - 48L;
                }

                // Returns only when every char was a digit; a non-digit anywhere, an empty string
                // or a too-long one ends at the throw.
                if (i >= value.length()) {
                    return l;
                }
            }
        }

        throw new LocatedException("Not an unsigned long: " + value);
    }

    /**
     * A null node, absent attribute or unparsable value returns defaultValue without logging.
     */
    public static long getLongOr(XmlAttributed node, String key, long defaultValue) {
        if (node != null) {
            String value = node.getAttribute(key, null);
            if (value != null) {
                defaultValue = parseLongOr(value, defaultValue);
            }
        }

        return defaultValue;
    }

    public static String getRequiredString(XmlAttributed node, String key) throws LocatedException {
        String value = node.requireAttribute(key);
        if (value == null) {
            throw new LocatedException(node, key, "Missing '" + key + "' attribute");
        } else {
            return value;
        }
    }

    /**
     * Catches every Exception, runtime ones included, so any failure returns the given hostPort.
     */
    public static HostPort2 parseOctoippOr(String value, HostPort2 hostPort) {
        if (value != null) {
            try {
                hostPort = parseOctoipp(value);
            } catch (Exception ex) {
            }
        }

        return hostPort;
    }

    public static long parseLongLiteral(String value) throws LocatedException {
        try {
            // A "0Z" or "0z" prefix sends the rest of the text to the base-32 parser; anything
            // else goes to NumberParser.parseLong. The rethrown message quotes the whole original
            // text.
            return !value.startsWith("0Z") && !value.startsWith("0z") ? NumberParser.parseLong(value) : Base32Codec.parseBase32Long(value.substring(2));
        } catch (LocatedException ex) {
            throw new LocatedException("Bad long '" + value + "': " + ex.getMessage());
        }
    }

    public static HostPort2 getOctoipp(XmlAttributed node, String key) throws LocatedException {
        String value = node.requireAttribute(key);
        if (value == null) {
            throw new LocatedException(node, key, "Value is null for an octoipp");
        } else {
            try {
                return parseOctoipp(value);
            } catch (LocatedException ex) {
                throw ex.withPrefix(node.getNode(key));
            }
        }
    }

    public static String getString(Transformer2 source, String key, String defaultValue) {
        // Unlike getLong, source must be non-null, and the value is cast to String.
        String value = (String) source.transform(key);
        return value != null ? value : defaultValue;
    }

    public static PairComparator getDescriptor(XmlAttributed node, String key) throws LocatedException {
        String raw = node.requireAttribute(key);

        try {
            return IpSubnetSet.parse(raw);
        } catch (LocatedException ex) {
            throw ex.withPrefix(node.getNode(key));
        }
    }

    /**
     * Unlike the other Or getters, only an absent attribute yields defaultValue; a present but
     * invalid address throws, tagged through withDefaultPrefix. node must be non-null.
     */
    public static IpAddress getAddressOr(XmlAttributed node, String key, IpAddress defaultValue) throws LocatedException {
        String value = node.getAttribute(key, null);
        if (value != null) {
            try {
                defaultValue = new IpAddress(value);
            } catch (LocatedException ex) {
                throw ex.withDefaultPrefix(node.getNode(key));
            }
        }

        return defaultValue;
    }

    /**
     * A null str yields an empty map, and so does a parse failure, which is logged. Each parsed
     * element is a String pair, key at index 0 and value at index 1; with trimValues both are
     * trimmed.
     */
    public static ObjectHashMap parsePairs(String str, char separator, boolean trimValues) {
        ObjectHashMap attrMap = new ObjectHashMap();
        if (str != null) {
            Object[] obj;
            try {
                obj = (Object[]) new ArrayParser(new KeyValueParser(), separator).lookup(str);
            } catch (LocatedException ex) {
                Log2.log(ex, "{%]ofS", 138, "{%]dIn");
                return attrMap;
            }

            for (int i = 0; i < obj.length; ++i) {
                String[] pair = (String[]) obj[i];
                if (trimValues) {
                    attrMap.put(pair[0].toString().trim(), pair[1].toString().trim());
                } else {
                    attrMap.put(pair[0].toString(), pair[1].toString());
                }
            }
        }
        return attrMap;
    }

    /**
     * A purely numeric value, optionally with a leading '-', is returned with sign applied: sign
     * -1 and "15" give -15. Any other text, and any value that comes out as 0, goes to
     * NumberParser.parseDuration, where sign is not applied.
     */
    public static long getDuration(int sign, XmlAttributed node, String key) throws LocatedException {
        String rawValue = node.requireAttribute(key);
        int val = parseSignedNumber(node, sign, key, rawValue);
        if (val != 0) {
            return val;
        } else {
            try {
                return NumberParser.parseDuration(rawValue);
            } catch (LocatedException ex) {
                throw new LocatedException(node, key, "Invalid time format: " + ex.getMessage());
            }
        }
    }

    /**
     * Logs the node's label, the key, the exception's class name and its message.
     */
    private static void logAttributeError(XmlAttributed node, String key, Throwable ex) {
        Log2.log((Object) (node.getNode(key).getLabel2() + "{%]ArJ" + key + "{%]Zce" + ex.getClass().getName() + "{%]ZfY" + ex.getMessage()), (String) null, 138, "{%]dIn");
    }

    /**
     * Only the exact lowercase words are accepted; "True", " true" and null all throw.
     */
    public static boolean parseBoolean(String value) throws LocatedException {
        if (value == null) {
            throw new LocatedException("Boolean value must be true or false, not " + value);
        } else if (value.equals("true")) {
            return true;
        } else if (value.equals("false")) {
            return false;
        } else {
            throw new LocatedException("Boolean value must be true or false, not " + value);
        }
    }

    public static boolean getBoolean(XmlAttributed node, String key) throws LocatedException {
        String raw = node.requireAttribute(key);

        try {
            return parseBoolean(raw);
        } catch (LocatedException ex) {
            throw ex.withPrefix(node.getNode(key));
        }
    }

    /**
     * Same exact matching as parseBoolean, but anything else, null included, keeps defaultValue.
     */
    public static boolean parseBooleanOr(String value, boolean defaultValue) {
        if (value != null) {
            if (value.equals("true")) {
                defaultValue = true;
            } else if (value.equals("false")) {
                defaultValue = false;
            }
        }

        return defaultValue;
    }

    public static String getStringOr(XmlAttributed node, String key, String defaultValue) {
        return node != null ? node.getAttribute(key, defaultValue) : defaultValue;
    }

    /**
     * Checks hasAttribute first, then uses the strict getter; a bad value is logged with the key
     * and defaultValue is returned.
     */
    public static boolean getBooleanOr(XmlAttributed node, String key, boolean defaultValue) {
        if (node != null && node.hasAttribute(key)) {
            try {
                defaultValue = XmlValues.getBoolean(node, key);
            } catch (LocatedException ex) {
                Log2.log(ex, "{%]jn+" + key, 12, "{%]dIn");
            }
        }

        return defaultValue;
    }

    /**
     * A Number is narrowed with intValue, so a Long outside the int range wraps; a String goes
     * through parseIntOr.
     */
    public static int getIntFrom(Transformer2 source, String key, int defaultValue) {
        if (source != null) {
            Object value = source.transform(key);
            if (value != null) {
                if (value instanceof Number) {
                    defaultValue = ((Number) value).intValue();
                } else {
                    defaultValue = parseIntOr((String) value, defaultValue);
                }
            }
        }

        return defaultValue;
    }

    public static IpAddress getAddress(XmlAttributed node, String key) throws LocatedException {
        try {
            return new IpAddress(node.requireAttribute(key));
        } catch (LocatedException ex) {
            throw ex.withDefaultPrefix(node.getNode(key));
        }
    }

    /**
     * Drops the parse failure silently, unlike getInt.
     */
    public static int parseIntOr(String value, int defaultValue) {
        if (value != null) {
            try {
                defaultValue = parseInt(value);
            } catch (LocatedException ex) {
            }
        }

        return defaultValue;
    }

    /**
     * Accepts the same forms as parseLongLiteral, base-32 prefix included, and returns
     * defaultValue silently on failure.
     */
    public static long parseLongOr(String value, long defaultValue) {
        if (value != null) {
            try {
                defaultValue = parseLongLiteral(value);
            } catch (LocatedException ex) {
            }
        }

        return defaultValue;
    }

    /**
     * Same outcome as getBooleanOr, but reads through getAttribute and logs through
     * logAttributeError.
     */
    public static boolean getBooleanDefault(XmlAttributed node, String key, boolean defaultValue) {
        if (node != null) {
            String value = node.getAttribute(key, null);
            if (value != null) {
                try {
                    defaultValue = parseBoolean(value);
                } catch (LocatedException ex) {
                    logAttributeError(node, key, ex);
                }
            }
        }

        return defaultValue;
    }

    /**
     * The attribute is decoded as base64 by BaseEncoder; failures are tagged with the attribute's
     * node.
     */
    public static byte[] getDecodedBytes(XmlAttributed node, String key) throws LocatedException {
        String value = node.requireAttribute(key);

        try {
            return BaseEncoder.decodeBase64(value);
        } catch (LocatedException ex) {
            throw ex.withPrefix(node.getNode(key));
        }
    }

    public static Url parseUrlOr(String value, Url defaultValue) {
        if (value != null) {
            try {
                defaultValue = new Url(value);
            } catch (LocatedException ex) {
            }
        }

        return defaultValue;
    }

    /**
     * source must be non-null, and a non-String value makes the cast throw.
     */
    public static boolean getBooleanFrom(Transformer2 source, String key, boolean defaultValue) {
        String value = (String) source.transform(key);
        return parseBooleanOr(value, defaultValue);
    }

    /**
     * Wraps any NumberParser failure in a new LocatedException whose message quotes the input.
     */
    public static int parseInt(String value) throws LocatedException {
        try {
            return NumberParser.parseInt(value);
        } catch (LocatedException ex) {
            throw new LocatedException("Bad integer '" + value + "': " + ex.getMessage());
        }
    }

    public static int getIntStrictOr(XmlAttributed node, String key, int defaultValue) throws LocatedException {
        // An absent attribute gives defaultValue, but a present, invalid one throws.
        return node.hasAttribute(key) ? getIntStrict(node, key) : defaultValue;
    }

    public static int parsePort(String value) throws LocatedException {
        // Parses the text as an IpAddress and returns its toInt() value.
        return new IpAddress(value).toInt();
    }

    public static ObjectHashMap parseTable(String str, char separator) {
        // parsePairs with keys and values trimmed.
        return parsePairs(str, separator, true);
    }
}
