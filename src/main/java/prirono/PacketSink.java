package prirono;

/**
 * Stage of a reliable connection's send path that packets are delivered to: it may hold them back,
 * decide whether more can be sent, and be flushed or closed.
 */
public interface PacketSink {
    void close();

    boolean onPacketLoss(int size, long seq);

    boolean isReady();

    void deliverAt(DataPacket packet, long seq, boolean flag);

    void deliver(DataPacket packet);

    void flush();

    void deliverAll(Object[] items);
}
