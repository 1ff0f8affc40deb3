/*
 * Paces sending with a credit counter, rate, kept in units of 10000 per packet. Data acks passed
 * to deliverAt raise the credit by an amount set by the state (slow start, congestion avoidance or
 * halving). onPacketLoss moves the controller into halving, and flush puts it back in slow start.
 * deliver spends whole units and stamps a running count on each packet. deliverAll installs
 * tunables and an optional TickAccumulator; while the accumulator's total stays positive, the
 * controller takes its budget-left paths in close, onPacketLoss and deliverAt.
 */
package prirono;

import prirono.util.ArrayUtils;
import prirono.util.TickAccumulator;

public final class CongestionController implements PacketSink {
    /**
     * Data acks since the last close; close resets it and uses it to size rateFactor.
     */
    private int ackCount;
    /**
     * Extra credit per ack in congestion avoidance while hasInFlight is true; only close sets it.
     */
    private int rateFactor;
    /**
     * Floor for the accumulator total in deliverAt, derived in deliverAll from throughput and
     * minIncrease.
     */
    private int minRate;
    private int initialCredit = 4;
    private int dropThreshold = 2;
    private int increaseStep = 10000;
    private int minIncrease = -10000;
    private int rateIncrease = 30000;
    /**
     * 0, 1 or 2, with names as given by stateName.
     */
    private int state = 0;
    /**
     * Sequence recorded on entering halving; an ack at or past it ends halving.
     */
    private long lastLostSeq = -1L;
    /**
     * Field initializers run in order, so this starts at 2, the dropThreshold value set above.
     */
    private int dropCountdown = dropThreshold;
    /**
     * Credit, 10000 per packet; isReady needs at least one whole unit.
     */
    private int rate = 10000;
    /**
     * A byte, so the running count wraps modulo 256 as amounts are added.
     */
    private byte lastSent = 0;
    /**
     * Stays null until deliverAll gets at least two values; while it is null, hasInFlight reports
     * true.
     */
    private TickAccumulator buffer = null;
    private ConnectionOptions config;
    private ProtocolConfig pathInfo;
    private TimeSource timer;

    public void close() {
        // With budget left, rateFactor shrinks as acks grow: initialCredit 4 and ackCount 8 give
        // 40000 / 8 = 5000, while ackCount 2 is raised to 4, giving 10000.
        if (hasInFlight())
            rateFactor = initialCredit * 10000 / Math.max(ackCount, initialCredit);
        else if (state == 1) {
            if (config.authenticated)
                Log2.log(new StringBuilder(String.valueOf(config.name)).append(
                        "{%]Q4H").toString(), 15, "{%]Zf7");
            // With no budget left, congestion avoidance gains one whole unit on close.
            rate += 10000;
        }
        // Reset in every branch.
        ackCount = 0;
    }

    CongestionController(ConnectionOptions config, ProtocolConfig pathInfo, TimeSource timer) {
        this.config = config;
        this.pathInfo = pathInfo;
        this.timer = timer;
    }

    public boolean onPacketLoss(int size, long seq) {
        boolean canSend = true;
        if (config.authenticated)
            Log2.log(new StringBuilder(String.valueOf(config.name)).append(
                    "{%]Zce").append(size).append("{%]TRg").append(seq).toString(),
                    15, "{%]Zf7");

        // In slow start, losses are tolerated until dropCountdown runs out: with dropThreshold 2,
        // the first loss returns false and the second moves to halving and returns true.
        if (state == 0) {
            if (--dropCountdown <= 0) {
                setState(2, "packet dropped");
                lastLostSeq = seq;
            } else
                canSend = false;
        } else if (state == 2 || hasInFlight())
            canSend = false;
        else {
            // Reached only in congestion avoidance with no budget: one unit is taken, not going
            // below 0, and halving starts from this seq.
            if (!hasInFlight())
                rate = Math.max(0, rate - 10000);
            setState(2, "packet dropped");
            lastLostSeq = seq;
        }
        // True only when this loss moved the controller into halving.
        return canSend;
    }

    public void deliverAll(Object[] configValues) {
        int[] intArray = ArrayUtils.toIntArray(configValues);
        // The tunables block runs first, so the accumulator built below uses the increaseStep and
        // minIncrease from the same array; with fewer than 7 values, the current tunables stay.
        if (intArray.length >= 7) {
            // The countdown restarts from the new initialCredit, not from dropThreshold.
            dropCountdown = initialCredit = intArray[2];
            dropThreshold = intArray[3];
            rateIncrease = intArray[4];
            increaseStep = intArray[5];
            minIncrease = intArray[6];
        }
        if (intArray.length >= 2) {
            // Index 0 is throughput and index 1 is the starting total, set after the first update.
            int throughput = intArray[0];
            int cumulativeAcks = intArray[1];
            buffer = new TickAccumulator(timer, throughput, true,
                    BitRate.bitsToIntBytes(throughput, increaseStep));
            minRate = BitRate.bitsToIntBytes(throughput, minIncrease);
            buffer.update();
            buffer.setTotal(cumulativeAcks);
        }
    }

    public void flush() {
        // Restarts slow start with two units of credit and a full countdown.
        rate = 20000;
        setState(0, "rtt timeout");
        dropCountdown = dropThreshold;
    }

    public void deliver(DataPacket dataPack) {
        // Spends whole units, capped at maxDelayedAcks * 8: with rate 35000 and maxDelayedAcks 2,
        // the cap is 16, so 3 units go and 5000 remains.
        int packetAcks = Math.min(pathInfo.maxDelayedAcks * 8, rate / 10000);
        rate -= packetAcks * 10000;
        // The packet carries the count after this packet's units are added.
        lastSent = (byte) (packetAcks + lastSent);
        dataPack.rcvExtra = lastSent;
        // More than one unit can be left only when the cap applied: rate 250000 with a cap of 16
        // leaves 90000, which is cut to 5000.
        if (rate > 10000) {
            if (config.authenticated)
                Log2.log(new StringBuilder("{%]PLP").append(rate).append(
                        "{%]dzd5000{%]jbk10000").toString(),
                        15, "{%]Zf7");
            rate = 5000;
        }
    }

    private void setState(int value, String s) {
        // A call with the current state does nothing, not even log.
        if (state != value) {
            if (config.authenticated)
                Log2.log(
                        new StringBuilder(String.valueOf(config.name)).append("{%]+q8")
                                .append(stateName(state)).append("{%]dzd")
                                .append(stateName(value)).append("{%]ZAW")
                                .append(s == null ? "" : (new StringBuilder("{%]0xc")).append(s)
                                        .toString())
                                .toString(),
                        15, "{%]Zf7");
            state = value;
        }
    }

    public void deliverAt(DataPacket packet, long ackNumber, boolean isEmpty) {
        // Only packets with data count.
        if (packet.hasData) {
            ackCount++;
            if (buffer != null) {
                buffer.update();
                // An isEmpty packet still counts as an ack but takes nothing from the accumulator.
                if (packet.hasData && !isEmpty)
                    buffer.deduct(packet.payloadSize);
                // The total is held at or above minRate after each deduction.
                if (buffer.getTotal() < minRate)
                    buffer.setTotal(minRate);
            }
            boolean stillFilling = hasInFlight();
            // Halving ends once the ack reaches the lost seq or the accumulator still has budget.
            if (state == 2 && (ackNumber >= lastLostSeq || stillFilling))
                setState(1, null);
            // Growth per ack: slow start adds rateIncrease (30000 by default, three units),
            // halving adds 5000, and avoidance adds 10000 plus rateFactor while budget remains.
            switch (state) {
            case 0:
                rate += rateIncrease;
                break;
            case 2:
                rate += 5000;
                break;
            case 1:
                rate += 10000;
                if (stillFilling)
                    rate += rateFactor;
                break;
            }
        }
    }

    /**
     * Names used in log text; an unknown value gives null.
     */
    private static String stateName(int value) {
        String state;
        switch (value) {
        case 0:
            state = "SLOW_START";
            break;
        case 1:
            state = "CONGESTION_AVOIDANCE";
            break;

        case 2:
            state = "HALFING";
            break;

        default:
            state = null;
        }

        return state;
    }

    /**
     * True when there is no accumulator; otherwise it updates the accumulator first and is true
     * only while the total is above 0.
     */
    private boolean hasInFlight() {
        boolean pending = true;
        if (buffer != null) {
            buffer.update();
            if (buffer.getTotal() <= 0L)
                pending = false;
        }
        return pending;
    }

    /**
     * True when a whole unit is held, the least deliver spends on a packet.
     */
    public boolean isReady() {
        return rate >= 10000;
    }

}
