/*
 * An AddressSet with no nodes: size is 0, copying and expanding change nothing, routes come as an
 * EmptyListing, and its text form is {}.
 */
package prirono;

import prirono.util.TextAppender;

public final class EmptyHostList extends AddressSet {
    private final ConfigNode[] EMPTY_ROUTES = new ConfigNode[0];

    public void copyElementsTo(ConfigNode[] elements) {
    }

    public int size() {
        return 0;
    }

    public EntryListBase getRoutes() {
        return new EmptyListing(this);
    }

    /**
     * Any two instances are equal, which matches the fixed hash of 0.
     */
    public boolean equals(Object object) {
        return object instanceof EmptyHostList;
    }

    public int hashCode() {
        return 0;
    }

    public AddressSet expand(NodeMapper mapper) {
        return this;
    }

    public ConfigNode[] getElements() {
        return EMPTY_ROUTES;
    }

    public TextAppender transform(TextAppender appender) {
        return appender.appendOrNull("{}");
    }

}
