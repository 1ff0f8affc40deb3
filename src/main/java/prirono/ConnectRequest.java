package prirono;

/**
 * A request to take connections from a listening socket; a {@link ReaderStarter} starts the
 * accept task on it.
 */
public class ConnectRequest {
    final ListeningSocket connection;

    ConnectRequest(ListeningSocket connection) {
        this.connection = connection;
    }
}
