package prirono;

/**
 * Client side channel key representation.
 */
public final class ChannelKey implements TransportFactory {

    /**
     * The empty key is the only one with a null name.
     */
    static final ChannelKey EMPTY_KEY = new ChannelKey();
    final String name;

    @Override
    public boolean equals(final Object i) {
        // Reference comparison works because the constructor interns names; two null names are
        // equal.
        return (i instanceof ChannelKey)
            && ((ChannelKey) i).name == this.name;
    }

    @Override
    public Endpoint2 create(final AddressProvider parameters) {
        return new DirServerLookup(parameters, this.name);
    }

    @Override
    public int hashCode() {
        // A null name hashes to 2993881.
        return 2993881 - ((this.name == null) ? 0 : this.name.hashCode());
    }

    /**
     * Creates a new key instance. The <code>name</code> is the common name for a
     * set of sources providing streams.
     * @param name The common name for a group of streams.
     */
    ChannelKey(final String name) {
        // The name must not be null, since intern() is called on it.
        this.name = name.intern();
    }

    /**
     * Creates the empty key.
     */
    ChannelKey() {
        this.name = null;
    }
}
