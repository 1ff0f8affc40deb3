package prirono;

import prirono.util.Runnables;

/**
 * Registers named receive, send and rtt metrics on the parent, and forwards status to it.
 */
public final class ReceiverStats extends AbstractTerminable implements Marker2
{
    public DelegatingTask clock;
    private Program program;
    private boolean detached;
    public Clock duplicates,
             received,
             delay,
             window,
             gapRerequests,
             expiredRequests,
             skippedRerequests,
             rerequestBacklog,
             resets,
             rtoTimeout,
             pingInterval,
             outstanding,
             sentPackets,
             resentPackets;

    @Override
    public void onStatus(Outcome x)
    {
        // Status must arrive on the program thread, so that is checked before forwarding.
        this.program.ensureProgramThread();
        if (this.detached)
            return;
        // The outcome is chained with this object before the parent sees it.
        this.clock.onStatus(x.chain(this));
    }

    public ReceiverStats(Program org,
                         DelegatingTask parent)
    {
        this.clock = parent;
        this.program = org;
        // The counters all start at 0L. The long flag arguments are passed unchanged to counter
        // and gauge.
        this.duplicates = parent.openRange("rcv-dgrams-duplicated", 131380L, 0L);
        this.received = parent.openRange("rcv.dgrams-ok", 131380L, 0L);
        this.delay = parent.open("rcv.dgrams-undeliverable", 4294967588L);
        this.window = parent.open("rcv.dgrams-buffer", 4294967588L);
        this.gapRerequests = parent.openRange("rcv.rerequests-later-data", 131380L, 0L);
        this.expiredRequests = parent.openRange("rcv.rerequests-ping-pong", 131380L, 0L);
        this.skippedRerequests = parent.openRange("rcv.rerequests-canceled", 131380L, 0L);
        this.rerequestBacklog = parent.openRange("rcv.rerequests-queued", 4295098660L, 0L);
        this.resets = parent.openRange("rtt.timeouts", 131092L, 0L);
        this.rtoTimeout = parent.open("rtt.rtotimeout", 4295098404L);
        this.pingInterval = parent.open("rtt.estimateflow", 4294967332L);
        this.outstanding = parent.open("snd.dgrams-outstanding", 4294967588L);
        this.sentPackets = parent.openRange("snd.newdata", 131380L, 0L);
        this.resentPackets = parent.openRange("snd.rertransmit", 131380L, 0L);
    }

    /**
     * Lets go of the parent without closing it: the counters are reported once more, and later
     * status is no longer forwarded.
     */
    public void detach()
    {
        report();
        this.detached = true;
    }

    public void report()
    {
        // Reporting is posted to the program rather than run on the caller's thread.
        this.program.submit(Runnables.toReporter(this.clock));
    }
}
