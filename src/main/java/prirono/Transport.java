package prirono;

import java.io.IOException;

/**
 * A connection to a {@link HostPort2} endpoint.
 */
public interface Transport extends TunnelConnection {
    int read(prirono.util.ByteReader outgoingPayload) throws IOException;

    int readInto(prirono.util.RingBuffer incomingPayload, int limit) throws IOException;
    
    /**
     * Both the meaning of the argument and the result depend on the operation code.
     */
    Object configure(int operation, Object o);

    HostPort2 getEndpoint();

    boolean connect(HostPort2 target) throws IOException;

    void close() throws IOException;

    boolean isReady() throws IOException;
}
