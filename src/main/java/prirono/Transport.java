package prirono;

import java.io.IOException;

/**
 * A connection to a {@link HostPort2} endpoint.
 */
public interface Transport extends TunnelConnection {
    int write(prirono.util.ByteReader outgoingPayload) throws IOException;

    int read(prirono.util.RingBuffer incomingPayload, int limit) throws IOException;
    
    /**
     * Both the meaning of the argument and the result depend on the operation code.
     */
    Object setOption(int operation, Object o);

    HostPort2 getRemoteAddress();

    boolean connect(HostPort2 target) throws IOException;

    void close() throws IOException;

    boolean finishConnect() throws IOException;

    HostPort2 getLocalAddress();

    void setReuseAddress(boolean set);

    void bind(HostPort2 address) throws IOException;

    /**
     * Ends the sending side; the receiving side stays open.
     */
    void shutdownOutput() throws IOException;
}
