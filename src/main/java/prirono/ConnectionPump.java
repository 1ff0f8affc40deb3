package prirono;

import prirono.util.RingBuffer;
import prirono.util.Runnables;

/**
 * Drains channels.
 */
public final class ConnectionPump {

    /**
     * Drains {@code target} through {@code in}; if it would block, waits for it
     * with a 10 second timeout.
     */
    public static void pump(ChannelHandler target, final RingBuffer in) {
        target.flush();
        // Waits only if the target is not ready and draining stopped at a zero read. A ping is
        // then scheduled in 10000 ms, tracked as the timer, and a CompletionCallback is installed.
        if (!target.hasEnded() && !drain(target, in)) {
            Program scheduler = target.getScheduler();
            Runnable ping = Runnables.toCleanup(target);
            scheduler.schedule(10000L, ping);
            target.setTimer(scheduler.guard(ping));
            scheduler.attach(target);
            target.setReadHandler(new CompletionCallback(target, in));
        }
    }

    public static void pumpAny(DataChannel x) {
        if (x instanceof ChannelHandler) {
            pump((ChannelHandler) x, new RingBuffer());
        } else {
            // Anything that is not a ChannelHandler is stopped instead.
            x.close();
        }
    }

    /**
     * Reads repeatedly in chunks of at most 10000 bytes, clearing in first so the data is
     * discarded. Returns false on a zero read. A negative read stops the target and returns true.
     */
    private static boolean drain(ChannelHandler target, final RingBuffer in) {
        boolean r = false;
        do {
            in.clear();
            int value = target.readInto(in, Math.min(10000,
                    in.capacity()));
            if (value == 0) {
                return false;
            } else if (value < 0) {
                r = true;
                target.close();
                break;
            }
        } 
        while (true);
        return r;
    }

    static boolean drainNow(ChannelHandler target, RingBuffer in) {
        return drain(target, in);
    }

}
