package prirono;

/**
 * A channel that can hand out its listener and be told about the stream wrapped around it.
 */
public interface ResultHandler {
    Listener asListener();

    void bindHandler(ChannelHandler dispatcher);
}
