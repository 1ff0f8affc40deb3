/*
 * Interns HTTP header names in a shared cache guarded by a monitor, so well-known names resolve to
 * single instances. of registers a new name under its given spelling, its decapitalized form and
 * its capitalized-word form. parse trims the input and only looks it up, building an uncached
 * instance when nothing is found. Equality and hashing ignore case, so instances with different
 * spellings can still be equal.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.StringFormat;

public final class HttpHeaderName {

    private static final Monitor LOCK      = Monitor.monitorOf("{%]XAC");

    private static final ObjectHashMap     CACHE     = new ObjectHashMap(192);

    public static final HttpHeaderName        authorization      = of("Authorization");
    public static final HttpHeaderName        cacheControl       = of("Cache-Control");
    public static final HttpHeaderName        connection         = of("Connection");
    public static final HttpHeaderName        contentEncoding    = of("Content-Encoding");
    public static final HttpHeaderName        contentLength      = of("Content-Length");
    public static final HttpHeaderName        contentRange      = of("Content-Range");
    public static final HttpHeaderName        contentType        = of("Content-Type");
    public static final HttpHeaderName        date               = of("Date");
    public static final HttpHeaderName        expect             = of("Expect");
    public static final HttpHeaderName        expires            = of("Expires");
    public static final HttpHeaderName        host               = of("Host");
    public static final HttpHeaderName        location           = of("Location");
    public static final HttpHeaderName        pragma             = of("Pragma");
    public static final HttpHeaderName        proxyAuthenticate  = of("Proxy-Authenticate");
    public static final HttpHeaderName        proxyAuthorization = of("Proxy-Authorization");
    public static final HttpHeaderName        server             = of("Server");
    public static final HttpHeaderName        transferEncoding   = of("Transfer-Encoding");
    public static final HttpHeaderName        userAgent          = of("User-Agent");

    /**
     * Registered in lower case, unlike the others; of still adds the capitalized-word spelling
     * when no entry for it exists yet.
     */
    public static final HttpHeaderName        proxyConnection    = of("proxy-connection");

    /**
     * The header that marks a response body as an open-ended byte stream.
     */
    public static final HttpHeaderName        STREAM_HEADER      = contentType;

    /**
     * Returned by parse for null input instead of failing.
     */
    private static final HttpHeaderName  nullName           = of("null");

    public static HttpHeaderName parse(String sequence_) {

        if (sequence_ == null) {
            Log2.log((Object) "{%]SCD", 5, "{%]5Cw");
            return nullName;
        }
        sequence_ = sequence_.trim();
        HttpHeaderName result_ = null;
        synchronized (LOCK) {
            result_ = (HttpHeaderName) CACHE.transform(sequence_);
        }

        // Unknown names get a fresh, unregistered instance, so repeated parses of one unknown name
        // yield distinct but equal objects.
        if (result_ == null) result_ = new HttpHeaderName(sequence_);

        return result_;
    }

    /**
     * Folds each lowercased char as h*7+c starting from 113. For "Ab": 113*7+97 = 888, then
     * 888*7+98 = 6314. The length term (2<<16) = 131072, and 131072 ^ 6314 = 137386, the same as
     * for "aB".
     */
    private int hashOf(String n_) {
        int h_ = 113;
        for (int i_ = 0; i_ < n_.length(); i_++) {
            char c_ = n_.charAt(i_);
            h_ = h_ * 7 + Character.toLowerCase(c_);
        }
        // For any length below 65536 the right shift contributes 0, so this only places the length
        // in the upper half.
        return (n_.length() << 16 | n_.length() >> 16) ^ h_;
    }

    public String toString() {
        return name;
    }

    private HttpHeaderName(String name_) {
        this.name = name_;
        this.hash = hashOf(name_);
    }

    public boolean sameAs(HttpHeaderName name_) {
        // Compares hashes first as a cheap filter; passing null throws, which equals avoids
        // through its instanceof check.
        return name_.hash == hash && name.equalsIgnoreCase(name_.name);
    }

    public static HttpHeaderName of(String name_) {

        synchronized (LOCK) {
            HttpHeaderName item_ = (HttpHeaderName) CACHE.transform(name_);
            if (item_ == null) {
                item_ = new HttpHeaderName(name_);
                // The given spelling and the decapitalized form overwrite existing entries, while
                // the capitalized form only fills a gap.
                CACHE.put(name_, item_);
                CACHE.put(StringFormat.decapitalize(name_), item_);
                CACHE.putIfAbsent(StringFormat.capitalizeWord(name_), item_);
            }
            return item_;
        }
    }

    public final String name;
    private final int     hash;

    @Override
    public boolean equals(Object obj_) {
        return obj_ instanceof HttpHeaderName && sameAs((HttpHeaderName) obj_);
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
