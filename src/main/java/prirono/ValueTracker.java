package prirono;

import prirono.util.MathUtil;

/**
 * Tracks the rate byte exchanged with a peer, backed by an {@link RttEstimator}.
 */
public final class ValueTracker {
    private byte lastRate = -1, lastSent = -1, nextRate = -1;
    private RttEstimator pacer;

    public void setLevel(int level) {
        Preconditions.checkArgument(true);
        pacer.update(level);
        // The rate byte is capped at 253. If it equals the last value sent, it is bumped by one so
        // consecutive sent values differ.
        nextRate = (byte) (Math.min(253, MathUtil.ceilDiv(level, 50)));
        if (nextRate == lastSent) {
            nextRate++;
        }
    }

    public void applyRate(byte i) {
        // -1 means no rate. A repeat of the last received byte does not update the pacer.
        if (i != lastRate && i != -1) {
            pacer.update(MathUtil.unsignedByte(i) * 50);
        }
        lastRate = i;
    }

    public ValueTracker(ConnectionOptions options, ProtocolConfig config) {
        pacer = new RttEstimator(options, config);
    }

    public int current() {
        return pacer.getTimeout();
    }

    public void reset() {
        pacer.backoff();
    }

    public byte advance() {
        // Records the sent value so setLevel can avoid repeating it.
        return lastSent = nextRate;
    }

}
