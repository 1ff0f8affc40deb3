/*
 * Holds a URI split into a path, a query parameter map and a fragment. It renders them back as the
 * path, then '?' and the query, then '#' and the fragment, each suffix only when it is non-empty.
 * The string constructor cuts at the first '#' and then at the first '?'. Query parameters also
 * serve as XML attributes: requireAttribute and getAttribute read them by name, while getNode
 * always returns null.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.Labeled;
import prirono.util.LocatedException;
import prirono.util.TextBuffer;
import prirono.util.xml.XmlAttributed;

/**
 * Holds the values of a URI: path, query map and fragment name.
 */
public final class LinkUri implements XmlAttributed {

    private String path = "/";

    private String fragment = "";

    private ObjectHashMap query;

    public String toFullString() {
        final String fragSuffix = (fragment.length() == 0) ? "" : "#" + fragment;
        return getPathAndQuery() + fragSuffix;
    }

    public String getPathAndQuery() {
        final String queryPart = (query.size() == 0) ? "" : "?" + getQueryString();
        return path + queryPart;
    }

    /**
     * A new path: the query map given is used as-is
     *
     * @param _path
     * @param _uriQuery
     */
    public LinkUri(final String _path, final ObjectHashMap _uriQuery) {
        path = _path;
        query = _uriQuery;
        fragment = "";
    }

    protected void parse(String s) throws LocatedException {
        // The fragment is split off first, so a '?' after the '#' stays in the fragment:
        // "a?x=1#b?c" gives fragment "b?c", path "a" and query x=1.
        final int hash = s.indexOf('#');
        if (hash >= 0) {
            fragment = s.substring(hash + 1);
            s = s.substring(0, hash);
        }
        final int sep = s.indexOf('?');
        if (sep >= 0) {
            // A '?' at index 0 keeps the current path, which is "/" when parsing runs from the
            // string constructor, so "?q=1" yields path "/".
            if (sep > 0) {
                path = s.substring(0, sep);
            }
            query = HttpUtil.parseQueryToMap(s.substring(sep + 1));
        } else {
            // Without a '?', everything left is the path, which is empty if the string started
            // with '#', and the query becomes an empty map.
            path = s;
            query = new ObjectHashMap(0);
        }
    }

    public LinkUri(LinkUri u) {
        path = u.path;
        query = new ObjectHashMap(u.query);
        fragment = u.fragment;
    }

    public String getQueryString() {
        final TextBuffer buffer = new TextBuffer();
        HttpUtil.writeQuery(query, buffer);
        return buffer.toString();
    }

    /**
     * Parses the argument.
     *
     * @param s
     */
    public LinkUri(final String s) throws LocatedException {
        parse(s);
    }

    public LinkUri() {
        query = new ObjectHashMap(3);
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        return path.hashCode() + getQueryString().hashCode() + fragment.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LinkUri) {
            final LinkUri other = (LinkUri) o;
            return path.equals(other.path) && fragment.equals(other.fragment) && query.equals(other.query);
        } else {
            return false;
        }
    }

    @Override
    public Labeled getNode(final String nodeName) {
        return null;
    }

    @Override
    public boolean hasAttribute(String key) {
        return query.containsKey(key);
    }

    @Override
    public String toString() {
        return toFullString();
    }

    @Override
    public String requireAttribute(final String key) throws LocatedException {
        final String s = (String) query.transform(key);
        // A missing key and a key mapped to null both raise the exception, and the message
        // includes the full URI through toString.
        if (s == null) throw new LocatedException("A '" + key + "' attribute is required in " + this);
        return s;
    }

    @Override
    public String getAttribute(final String key, final String defaultValue) {
        final String s = (String) query.transform(key);
        return (s != null) ? s : defaultValue;
    }

}
