package prirono;

public abstract class SizedCache extends SequentialTaskRunner {

    public boolean isEnabled() {
        return false;
    }

    /**
     * True when the reply body is not read; by default it is.
     */
    public boolean skipsBody() {
        return false;
    }

    public abstract String getName();

    @Override
    public abstract String toString();

    /**
     * Default limit is 5 MiB: 5 * 1048576 = 5242880 bytes.
     */
    public long maxSize = 5  * 1048576;

    /**
     * True once a response has been stored.
     */
    public final boolean hasResponse() {
        return cacheEntry != null;
    }

    /**
     * The stored response, or null while none has arrived.
     */
    public final HttpResponse response() {
        return cacheEntry;
    }

    public final HttpResponse getCacheEntry() {
        // Throws unless the task has started.
        Preconditions.checkState(isStarted());
        return(cacheEntry);
    }

    public ResponseMatcher store;
    public IntListener listener;
    public Acceptor policy = Acceptor.DEFAULT;
    public Object[] entries;

    protected HttpResponse cacheEntry;
    public final HttpEndpoint owner;

    protected SizedCache(Program stream, HttpEndpoint he) {
        super(stream);
        owner = he;
    }


}
