package prirono;

/**
 * Named target for Runnable tasks, tied to a Program scheduler and a ConfigMarker listener.
 */
public interface Dispatcher {
	
    String getName();

    void setListener(ConfigMarker configMarker);

    /**
     * Sets the callback that gets each object this dispatcher delivers.
     */
    void setListener(ObjectCallback listener);

    boolean submit(final Runnable task);

    Program getScheduler();

    /**
     * Scheme of the sessions this dispatcher serves, "http" or "https".
     */
    String getScheme();

    /**
     * Hands a new client session over to be served; source is the channel it came from, or null.
     */
    void dispatch(ChannelHandler source, ClientSession session);
}
