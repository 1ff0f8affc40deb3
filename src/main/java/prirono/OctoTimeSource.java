package prirono;

import prirono.util.DurationFormat;

/**
 * Gives server-synced time once synced and the wall clock before that. synced is written only
 * under the monitor.
 */
public final class OctoTimeSource implements TimeSource2  {
    private final Monitor monitor;
    private boolean synced;
    private TimestampedEntry serverTime;
    private final String label;


    @Override
    public long currentTime() {
        long val;
        // Only markSynced sets synced to true and nothing resets it, so a true read without the
        // lock can be trusted.
        if (this.synced) {
            val = this.serverTime.nowMillis();
        } else {
            // Passing through the monitor makes a sync finished on another thread visible
            synchronized (this.monitor) {
                ;
            }

            if (this.synced) {
                Log2.log((Object) "{%]Ipn", 20, "{%]EOy");
                val = this.serverTime.nowMillis();
            } else {
                val = SystemClock3.wallClockMillis();
            }
        }

        return val;
    }


    /**
     * With the "nooctotime" option set, it never syncs and stays on the wall clock. Otherwise it
     * syncs now if the entry is set, or later through a listener.
     */
    public void attach(AddressProvider config) {
        this.serverTime = config.getTimer();
        if (config.getProperty("nooctotime") == null) {
            if (this.serverTime.isReady4()) {
                this.markSynced();
            } else {
                this.serverTime.add(new SyncListener(this));
            }
        }
    }


    @Override
    public long nowMillis() {
        return this.currentTime();
    }


    private void markSynced() {
        synchronized (this.monitor) {
            this.synced = true;
        }

        // Logs the wall clock minus the server time as a compact duration.
        Log2.log((Object) ("{%]zfQ" + this.label + "\n{%]S7L" + DurationFormat.compactString(SystemClock3.wallClockMillis() - this.serverTime.nowMillis())), 15, "{%]EOy");
    }


    @Override
    public boolean isReady4() {
        return this.synced;
    }


    public OctoTimeSource(String label) {
        this.monitor = Monitor.monitorOf(this);
        this.synced = false;
        this.serverTime = null;
        this.label = label;
    }


    /**
     * Static entry point that marks the source synced from outside the instance.
     */
    static void finishSync(OctoTimeSource source) {
        source.markSynced();
    }
}
