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

    /**
     * Runs handler once the channel is connected (ready).
     */
    default void setConnectHandler(Runnable handler) {
        submit(handler);
    }

    default void clearConnectHandler(Runnable handler) {
        remove(handler);
    }

    /**
     * Hands data over to this channel; the same as accept.
     */
    default boolean transfer(Program program, RingBuffer data, Connector4 connector) {
        return accept(program, data, connector);
    }

    /**
     * Registers writer to be called back when the channel can take more data.
     */
    default void addWriter(DataChannel writer) {
        if (writer instanceof Reloadable) {
            setWriteHandler((Reloadable) writer);
        }
    }

    default void removeWriter(DataChannel writer) {
        if (writer instanceof Reloadable) {
            clearWriteHandler((Reloadable) writer);
        }
    }

    /**
     * The largest number of bytes one write takes.
     */
    default int maxWriteSize() {
        return 65536;
    }

    /**
     * How long, in ms, the channel may take to get ready before its owner gives up; 0 when the
     * channel sets no limit of its own and the owner's timeout applies.
     */
    default int timeoutMillis() {
        return 0;
    }

    /**
     * Refuses the channel: it is closed.
     */
    default void reject() {
        close();
    }

    /**
     * True when reading and writing run over separate connections.
     */
    default boolean isSplit() {
        return false;
    }

    /**
     * The program the peer's session runs in.
     */
    default Program getPeer() {
        return getScheduler();
    }

    /**
     * The far end the handler is connected to.
     */
    default ContainerNode getTransport() {
        return getRemote();
    }

    default Program getConnection() {
        return getPeer();
    }

    /**
     * Readies the channel before its owner starts reading.
     */
    default void prepare() {
        flush();
    }

    /**
     * Ties a monitor to the channel: it is stopped when the channel ends.
     */
    default void attachMonitor(final Stoppable monitor) {
        submit(new Runnable() {
            @Override
            public void run() {
                monitor.onReadyToRead();
            }
        });
    }

    /**
     * Ties a timer guard to the channel: the guard is closed, and its timer cancelled, when the
     * channel ends.
     */
    default void setTimer(final StatusListener2 guard) {
        submit(new Runnable() {
            @Override
            public void run() {
                guard.close();
            }
        });
    }
}
