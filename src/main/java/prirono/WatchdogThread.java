/*
 * One shared background thread that samples registered Programs. attach creates and starts it on
 * first use and then registers the program, unless UseWatchdogThread is false. Each round calls
 * tick on every registered program with the elapsed milliseconds, then sleeps about 30 seconds in
 * 5 second steps. A program whose tick returns true, or that wins claim, becomes activeConnection.
 * The loop reads and clears that field under the monitor, and parks when a round records no
 * program, until claim wakes it.
 */
package prirono;

import prirono.collections.util.ObjectSet;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

public final class WatchdogThread extends ManagedThread {
    private boolean parked = false;
    private final Monitor monitor2 = Monitor.monitorOf(this);
    private final ObjectSet pending = new ObjectSet();

    private final TimeSource clock = new TimeOffset();
    private Program activeConnection;

    @Override
    public void runTask() {
        // Holds the program recorded in the last round; it only feeds the log line.
        Program toKill = null;
        int cyclesIdle = 0;
        test: while (true) {
            boolean first = false;
            long a = this.clock.nowMillis();
            this.sleepMillis(WatchdogThread.MIN_PRECISION);
            sampling: while (true) {
                Log2.log((Object) ("{%]gRF" + (toKill != null ? "{%]ZQw" + toKill.name + "{%]z3t" : "")), 100, "{%]8o1");
                Object workers[];
                synchronized (this.monitor2) {
                    workers = this.pending.toArray();
                }
                long b = this.clock.nowMillis();
                for (int q = 0; q < workers.length; q++) {
                    Program w = (Program) workers[q];
                    // The elapsed time since the last sample is cast to int. first is false on the
                    // first pass and after a clock jump.
                    boolean noDead = w.tick((int) (b - a), first);
                    if (noDead) {
                        this.activeConnection = w;
                    }
                }
                first = true;
                a = b;
                long sleepStart = a;
                int cycles = 0;
                // DEFAULT_DELAY / 5000 gives 6 steps of 5000 ms.
                while (cycles < WatchdogThread.DEFAULT_DELAY / 5000) {
                    this.sleepMillis(5000);
                    long c = this.clock.nowMillis();
                    // the clock jumped: sleep out the rest of the period, then sample afresh
                    if (c - sleepStart > WatchdogThread.DEFAULT_DELAY / 4.5) {
                        // Example: the jump threshold is 30000/4.5, about 6667 ms. If c is
                        // b+20000, remaining is 10000, so the thread sleeps that long before
                        // sampling again. If remaining is 300 or less, it sleeps 300 instead.
                        long remaining = WatchdogThread.DEFAULT_DELAY + b - c;
                        if (remaining > WatchdogThread.MIN_PRECISION) {
                            this.sleepMillis(remaining);
                            first = false;
                            continue sampling;
                        }
                        this.sleepMillis(WatchdogThread.MIN_PRECISION);
                        first = false;
                        continue sampling;
                    }
                    cycles++;
                    sleepStart = c;
                }
                synchronized (this.monitor2) {
                    toKill = this.activeConnection;
                    this.activeConnection = null;
                    if (toKill != null) {
                        cyclesIdle = 0;
                    } else {
                        cyclesIdle++;
                        // cyclesIdle is at least 1 after the increment, so every round without an
                        // active program parks the thread.
                        if (cyclesIdle >= 0) {
                            Log2.log((Object) "{%]hFc", 100, "{%]8o1");
                            this.parked = true;
                            // parked is true only while awaiting, so claim knows whether it must
                            // wake the thread.
                            this.monitor2.await();
                            this.parked = false;
                            continue test;
                        }
                    }
                }

            }
        }
    }

    /**
     * Sampling period in ms, and the short sleep used at start and after a clock jump.
     */
    private static final long DEFAULT_DELAY = 30000;
    private static final long MIN_PRECISION = 300;

    private static final Monitor INSTANCE_LOCK = Monitor.monitorOf("{%]zZw");

    /**
     * The current instance of the watchdog thread
     */
    private static WatchdogThread instance = null;

    public static WatchdogThread attach(Program subject) {
        AbstractXmlNode config = subject.getContext().getConfig();
        WatchdogThread result;
        // The default is true unless the config node's name is one of these three roles, compared
        // by reference.
        if (!XmlValues.getBooleanOr(config, "UseWatchdogThread", config.getName() != ServerRoles.GRID_SERVER && config.getName() != ServerRoles.BOOSTER
                && config.getName() != ServerRoles.UNICAST_SERVER)) {
            result = null;
        } else {
            // Only the check and creation are under INSTANCE_LOCK, so exactly one thread is made
            // and started; registration happens outside the lock.
            synchronized (WatchdogThread.INSTANCE_LOCK) {
                if (WatchdogThread.instance == null) {
                    WatchdogThread.instance = new WatchdogThread();
                    WatchdogThread.instance.start();
                }
            }
            WatchdogThread.instance.register(subject);
            result = WatchdogThread.instance;
        }
        return result;
    }

    /**
     * pending is changed under the monitor, so the next sampling copy includes the worker.
     * SyncedDispatch is then submitted on the worker itself.
     */
    private void register(Program worker) {
        synchronized (this.monitor2) {
            this.pending.add(worker);
        }
        worker.submit(new SyncedDispatch(this, worker));
    }

    boolean claim(Program worker) {
        boolean success = true;
        // This read of activeConnection is outside the monitor. If a program is already recorded,
        // claim returns false and changes nothing.
        if (this.activeConnection != null) {
            success = false;
        } else {
            synchronized (this.monitor2) {
                this.activeConnection = worker;
                if (this.parked) {
                    Log2.log((Object) ("{%]mBs" + worker), 100, "{%]8o1");
                    this.monitor2.wakeOne();
                }
            }
        }
        return success;
    }

    WatchdogThread() {
        super("{%]8o1");
    }

    static ObjectSet pendingOf(WatchdogThread x) {
        return x.pending;
    }

    static Monitor monitorOf(WatchdogThread x) {
        return x.monitor2;
    }
}
