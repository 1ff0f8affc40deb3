package prirono;

/**
 * Counts data packets and turns them into a credit stamped on each delivered packet.
 */
public final class CreditAccumulator implements PacketSink {

    /**
     * Packets counted since the credit was last updated.
     */
    private int pending = 0;

    /**
     * The credit to report to the node.
     */
    private byte credit = 0;

    /**
     * The <code>config</code> holding the membervariables we
     * need from the owning channel.
     */
    private ProtocolConfig config;

    @Override
    public void close() {
    }

    /**
     * Creates a new <code>CreditAccumulator</code>.
     * @param dummy ignored.
     * @param config Gives the credit settings.
     */
    public CreditAccumulator(final ConnectionOptions dummy,
                             final ProtocolConfig config) {
        this.config = config;
    }

    @Override
    public boolean onPacketLoss(final int type, final long offset) {
        // Never sends anything itself.
        return false;
    }

    @Override
    public boolean isReady() {
        return this.pending > 0;
    }

    /**
     * Counts <code>packet</code> if it carries data.
     * @param packet The packet delivered.
     * @param arrivalTime ignored.
     * @param discardable ignored.
     */
    @Override
    public void deliverAt(final DataPacket packet,
                          final long arrivalTime,
                          final boolean discardable) {
        if (packet.hasData) {
            ++this.pending;
        }
    }

    @Override
    public void deliver(final DataPacket packet) {
        if (this.pending > 0) {
            // pending 5 with remoteSendForEachReceived 4 gives 20 / 10 = 2, capped at
            // remoteSendMax.
            final int magic = this.pending * this.config.remoteSendForEachReceived;
            // Credit adds up across calls; only pending is cleared.
            this.credit += Math.min(this.config.remoteSendMax, magic / 10);
            this.pending = 0;
        }
        // Every packet carries the current credit, even when nothing new was counted.
        packet.rcvExtra = this.credit;
    }

    @Override
    public void flush() {
        // A flush counts as one pending packet even without data.
        ++this.pending;
    }

    @Override
    public void deliverAll(final Object[] data) {
    }
}
