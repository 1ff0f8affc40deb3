package prirono;

import java.io.IOException;

/**
 * Makes the network objects of one socket implementation: selector loops, listening sockets and
 * TCP transports.
 */
public abstract class StreamFactory {

    public abstract SelectorBase open(boolean l) throws IOException;

    /**
     * A new, unbound listening socket.
     */
    public abstract DataSource createStream() throws IOException;

    /**
     * A new, unconnected TCP transport.
     */
    public abstract Transport createSocket() throws IOException;

    /**
     * A new transport bound to the local address, with address reuse as given.
     */
    public final Transport openStream(boolean reuse, HostPort2 local) throws IOException {
        Transport transport = createSocket();
        try {
            transport.setReuseAddress(reuse);
            transport.bind(local);
        } catch (IOException e) {
            transport.close();
            throw e;
        }
        return transport;
    }

    /**
     * A new listening socket bound to the address, with address reuse as given.
     */
    public final DataSource openSocket(HostPort2 address, boolean reuse) throws IOException {
        DataSource source = createStream();
        try {
            source.bind(address, reuse);
        } catch (IOException e) {
            source.dispose();
            throw e;
        }
        return source;
    }
}
