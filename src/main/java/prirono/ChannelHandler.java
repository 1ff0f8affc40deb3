package prirono;

import prirono.util.RingBuffer;

/**
 * Channel endpoint exposing its local and remote nodes, options, and acceptance of incoming data.
 */
public interface ChannelHandler extends DataChannel, ChannelHandle {
    /**
     * The program the channel runs in, the same as getScheduler().
     */
    default Program getProgram() {
        return getScheduler();
    }

    Object getOption(int option, Object argument);

    /**
     * Sets an option of the channel; returns the previous value, or null.
     */
    Object setOption(int option, Object value);

    boolean accept(Program program, RingBuffer data, Connector4 connector);

    ContainerNode getRemote();

    boolean isReady2();

    @Override
    void close();

    ContainerNode getLocal();
}
