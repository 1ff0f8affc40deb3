package prirono;

import java.io.IOException;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.util.DateOnly;
import prirono.util.DateTime;
import prirono.util.BinaryUtil;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.BaseEncoder;

public final class HttpUtil  {
    /**
     * Built with new String so it is a distinct object from the literal "true" and can be told
     * apart by identity.
     */
    public static final String TRUE;

    /**
     * Splits params into key[=value] pairs at each delimiter and trims the keys. A pair with no
     * '=' gets a null value, and '=' followed only by whitespace gets "". Empty segments still put
     * an empty key. With ';', the input a=1; b="x\"y"; c gives a→"1", b→x"y, c→null.
     */
    public static void parseInto(MapTable output, String params, boolean normalizeCase, char delimiter) {
        int pos = 0;

        while (pos < params.length()) {
            int nextDelim = params.indexOf(delimiter, pos);
            if (nextDelim < 0) {
                nextDelim = params.length();
            }

            int eqPos = params.indexOf('=', pos);
            if (eqPos < 0 || eqPos > nextDelim) {
                eqPos = nextDelim;
            }

            String key = params.substring(pos, eqPos).trim();
            String val;
            // The '=' belongs to this pair only if it comes before the next delimiter.
            if (eqPos == nextDelim)
                val = null;
            else {
                int valStart;
                for (valStart = eqPos + 1; valStart < nextDelim && Character.isWhitespace(params.charAt(valStart)); ++valStart) {
                }

                if (valStart == nextDelim) {
                    val = "";
                } else if (params.charAt(valStart) == '"') {
                    TextBuffer acc = new TextBuffer();
                    int i = valStart + 1;

                    // A quoted value runs to the closing quote, or to the end of the input if the
                    // quote is never closed.
                    for (; i < params.length(); ++i) {
                        char ch = params.charAt(i);
                        if (ch == '"') {
                            break;
                        }

                        // A backslash takes the next character literally; a trailing backslash is
                        // kept.
                        if (ch == '\\' && i + 1 < params.length()) {
                            ++i;
                            acc.putChar(params.charAt(i));
                        } else {
                            acc.putChar(ch);
                        }
                    }

                    val = acc.toString();
                    // Searching again from the closing quote keeps delimiters inside quotes from
                    // splitting the pair. Text after the quote is dropped.
                    nextDelim = params.indexOf(delimiter, i);
                    if (nextDelim < 0) {
                        nextDelim = params.length();
                    }
                } else {
                    val = params.substring(valStart, nextDelim).trim();
                }
            }

            if (normalizeCase)
                key = StringFormat.decapitalize(key);

            output.put(key, val);
            // At the end of the input this moves pos to length+1, which ends the loop.
            pos = nextDelim + 1;
        }

    }


    public static String formatDate(long timestamp) {
        DateOnly date = new DateOnly(timestamp);
        return formatDateOnly(date);
    }


    public static String formatDateOnly(DateOnly date) {
        // The pattern follows the HTTP date header form with a literal GMT suffix.
        return date.format("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
    }


    /**
     * Returns an absolute expiry in program milliseconds, or 0 when the response is not to be
     * cached. The order is no-cache, then max-age, then Expires, then the default for public or
     * listed statuses.
     */
    public static long computeExpiry(Program program, HttpResponse response) {
        boolean publicCache = false;
        String cacheControl = response.getHeaderValue(HttpHeaderName.cacheControl);
        if (cacheControl != null) {
            MapCollection options = parseParams(cacheControl, true, ',');
            if (options.containsKey("no-cache")) {
                return 0L;
            }

            if (options.containsKey("max-age")) {
                try {
                    // A bare max-age parses a null string and throws, which is logged and gives 0.
                    // The product is computed in long, so large values do not wrap.
                    int maxAge = Integer.parseInt((String)options.transform("max-age"));
                    return program.nowMillis() + (long)maxAge * 1000L;
                } catch (NumberFormatException e) {
                    Log2.log((Object) ("{%]hpz" + cacheControl), 12, "{%]RGM");
                    return 0L;
                }
            }

            publicCache = options.containsKey("public");
        }

        String expiryStr = response.getHeaderValue(HttpHeaderName.expires);
        long expiry;
        if (expiryStr != null) {
            DateTime expiryDt;
            try {
                expiryDt = DateTime.parse(expiryStr, 0);
            } catch (LocatedException e) {
                Log2.log((Object) ("{%]HuU" + expiryStr), 12, "{%]RGM");
                return 0L;
            }

            // Expires is taken relative to an origin: the synced clock if ready, or else the
            // response Date header. Expires 600 s after the origin gives now + 600000.
            long origin;
            if (program.isReady4())
                origin = program.currentTime();
            else {
                String dateStr = response.getHeaderValue(HttpHeaderName.date);
                if (dateStr == null) {
                    Log2.log((Object) "{%]bND", 12, "{%]RGM");
                    return 0L;
                }

                try {
                    origin = DateTime.parse(dateStr, 0).epochMillis;
                } catch (LocatedException e) {
                    Log2.log((Object) ("{%]Gp6" + dateStr), 12, "{%]RGM");
                    return 0L;
                }
            }

            long now = program.nowMillis();
            expiry = expiryDt.epochMillis - origin + now;
        } else {
            boolean eligibleStatus;
            if (publicCache)
                eligibleStatus = true;
            else {
                // Without public, only these statuses get the default lifetime.
                switch(response.getStatusCode()) {
                case 200:
                case 203:
                case 206:
                case 300:
                case 301:
                case 410:
                    eligibleStatus = true;
                    break;
                default:
                    eligibleStatus = false;
                }
            }

            // Cacheable responses without an expiry are kept for two hours
            if (eligibleStatus) {
                expiry = program.nowMillis() + 7200000L;
            } else {
                expiry = 0L;
            }
        }

        return expiry;
    }


    public static DateTime parseDateTime(String date) throws LocatedException {
        return DateOnly.parseDate(date);
    }


    public static ObjectHashMap parseQueryToMap(String paramStr) throws LocatedException {
        // Query-style parsing into a map with an initial capacity of 3.
        ObjectHashMap mapping = new ObjectHashMap(3);
        parseQuery(paramStr, new OptionSetter(mapping));
        return mapping;
    }


    /**
     * Writes the pairs as URL-encoded key=value in reverse-iterator order, joined by '&'. An empty
     * map writes nothing.
     */
    public static void writeQuery(MapCollection entries, TextAppender output) {
        if (!entries.isEmpty()) {
            BidirectionalIterator iterator = entries.reverseIterator();

            while(true) {
                String key = (String)iterator.next();
                String value = (String)iterator.currentValue();
                output.appendOrNull(encodeUrl(key)).appendChar('=').appendOrNull(encodeUrl(value));
                if (!iterator.hasNext()) {
                    return;
                }

                output.appendOrNull("&");
            }
        }
    }


    public static MapCollection parseParams(String encoded, boolean normalize, char delimiter) {
        ObjectHashMap result = new ObjectHashMap();
        parseInto(result, encoded, normalize, delimiter);
        return result;
    }


    /**
     * A field without '=' maps to the shared TRUE instance. Only the first '=' splits, so a=b=c
     * gives a→"b=c".
     */
    public static void parseQuery(String params, KeyValueSink output) throws LocatedException {
        String[] fields = StringFormat.split(params, '&', false);

        for(int i = 0; i < fields.length; ++i) {
            String field = fields[i];
            int eqPos = field.indexOf("=");
            if (eqPos < 0)
                output.put(decodeUrl(field), TRUE);
            else {
                String key = decodeUrl(field.substring(0, eqPos));
                String value = decodeUrl(field.substring(eqPos + 1));
                output.put(key, value);
            }
        }

    }


    /**
     * Keeps ASCII letters, digits and . _ - *, turns a space into spaceStr, and percent-encodes
     * every other byte in upper-case hex.
     */
    public static final String encodeWith(String input, String spaceStr) {
        byte[] bytes = BaseEncoder.toBytes(input);
        TextBuffer buf = new TextBuffer();

        for(int i = 0; i < bytes.length; ++i) {
            int ch = bytes[i];
            if (ch >= 48 && ch <= 57 || ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90 || ch == '.' || ch == '_' || ch == '-' || ch == '*') {
                buf.putChar((char)(ch & 255));
            } else if (ch == 32) {
                buf.putString(spaceStr);
            } else {
                int pos = buf.length();
                // Adding 512 always yields three hex digits; the first one is then replaced by '%'
                ch += 512;
                // '/' is 47, which becomes 559 = 0x22F and so "%2F". The signed byte -61 becomes
                // 451 = 0x1C3 and so "%C3".
                String hex = StringFormat.capitalize(Integer.toHexString(ch));
                buf.putString(hex);
                buf.setCharAt(pos, '%');
            }
        }

        return buf.toString();
    }


    public static String decodeUrl(String input) throws LocatedException {
        return decodeWith(input, '+');
    }


    public static String decodeWith(String source, char spaceChar) throws LocatedException {
        // A GZIP prefix means the rest is binary-decoded and gunzipped. An IOException is logged
        // and rethrown as LocatedException.
        if (source.startsWith("GZIP")) {
            String encoded = source.substring(4);
            RingBuffer compressed = new RingBuffer(BaseEncoder.BASE64.decodeString(encoded));

            try {
                return BinaryUtil.gzipDecompress(compressed, 16777216).asUtf8String();
            } catch (IOException e) {
                Log2.log(e, "{%]lWt", 138, "{%]RGM");
                throw new LocatedException("" + e);
            }
        } else {
            // The space character is replaced before URL decoding, so an encoded "%2B" still
            // decodes to '+'.
            String prepared = source.replace(spaceChar, ' ');
            return BaseEncoder.percentDecode(prepared);
        }
    }


    /**
     * Wraps the value in double quotes and writes each inner backslash as \\ and each inner quote
     * as \", so a"b becomes "a\"b".
     */
    public static void writeQuoted(TextAppender output, String value) {
        value = value.replace("\\", "\\\\");
        output.appendChar('"');
        if (value.indexOf('"') < 0)
            output.appendOrNull(value);
        else {
            String[] segments = StringFormat.split(value, '"', true);

            for(int i = 0; i < segments.length; ++i) {
                if (i != 0) {
                    output.appendChar('\\').appendChar('"');
                }

                output.appendOrNull(segments[i]);
            }
        }

        output.appendChar('"');
    }


    public static final String encodeUrl(String input) {
        return encodeWith(input, "+");
    }


    public static String statusText(int code) {
        String status;
        switch (code) {
            case 200:
                status = "OK";
                break;
            case 201:
                status = "Created";
                break;
            case 202:
                status = "Accepted";
                break;
            case 204:
                status = "No Content";
                break;
            case 206:
                status = "Partial content";
                break;
            case 300:
                status = "Multiple choices";
                break;
            case 301:
                status = "Moved Permanently";
                break;
            case 302:
                status = "Moved Temporarily";
                break;
            case 303:
                status = "See Other";
                break;
            case 304:
                status = "Not Modified";
                break;
            case 305:
                status = "Use proxy";
                break;
            case 307:
                status = "Temporary Redirect";
                break;
            case 400:
                status = "Bad Request";
                break;
            case 401:
                status = "Unauthorized";
                break;
            case 403:
                status = "Forbidden";
                break;
            case 404:
                status = "Not Found";
                break;
            case 405:
                status = "Method not allowed";
                break;
            case 406:
                status = "Not acceptable";
                break;
            case 407:
                status = "Authentication Required";
                break;
            case 409:
                status = "Conflict";
                break;
            case 410:
                status = "Gone";
                break;
            case 411:
                status = "Length Required";
                break;
            case 412:
                status = "Precondition failed";
                break;
            case 413:
                status = "Request entity too large";
                break;
            case 415:
                status = "Unsupported media type";
                break;
            case 416:
                status = "Requested Range Not Satisfiable";
                break;
            case 500:
                status = "Internal Server Error";
                break;
            case 501:
                status = "Not Implemented";
                break;
            case 502:
                status = "Bad Gateway";
                break;
            case 503:
                status = "Service Unavailable";
                break;
            case 504:
                status = "Gateway Timeout";
                break;
            default:
                // Unknown codes are logged and fall back to "HTTP response " plus the number.
                Log2.log((Object) ("{%]n7c" + code + "{%]Ql0"), 5, "{%]RGM");
                status = "HTTP response " + code;
        }

        return status;
    }

    static {
        TRUE = new String("true");
    }
}
