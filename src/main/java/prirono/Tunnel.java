package prirono;

import java.io.IOException;

/**
 * A channel to a remote node.
 */
public interface Tunnel extends Task, EventTarget {

    /**
     * Receives one packet from this channel into <code>dataSource</code>.
     * @param dataSource The packet to fill.
     */
    public void receivePacket(PacketBuffer dataSource) throws IOException;

    @Override
    public void dispose();

    /**
     * Sets the size of the send buffer, or of the receive buffer when sendBuffer is false.
     */
    public void setBufferSize(final boolean sendBuffer,
            final int bytes);

    /**
     * Returns the remote node address this channel understands.
     * @return the remote node address this channel understands.
     */
    public HostPort2 getAddress();

    @Override
    public boolean hasEnded();

    public void flush();

    /**
     * Like send but with a priority; it may also throw IOException.
     */
    void sendWithPriority(PacketBuffer packet, int priority) throws IOException;
}
