package prirono;

import prirono.util.Runnables;

/**
 * Registers named receive, send and rtt metrics on the parent, and forwards status to it.
 */
public final class ReceiverStats extends AbstractTerminable implements Marker2
{
    public DelegatingTask clock;
    private Program program;
    public Clock duplicated,
             dgramsOk,
             undeliverable,
             buffered,
             rerequestsLaterData,
             rerequestsPingPong,
             rerequestsCanceled,
             rerequestsQueued,
             rttTimeouts,
             rtoTimeout,
             estimateFlow,
             dgramsOutstanding,
             newData,
             reTransmit;

    @Override
    public void onStatus(Outcome x)
    {
        // Status must arrive on the program thread, so that is checked before forwarding.
        this.program.ensureProgramThread();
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
        this.duplicated = parent.openRange("rcv-dgrams-duplicated", 131380L, 0L);
        this.dgramsOk = parent.openRange("rcv.dgrams-ok", 131380L, 0L);
        this.undeliverable = parent.open("rcv.dgrams-undeliverable", 4294967588L);
        this.buffered = parent.open("rcv.dgrams-buffer", 4294967588L);
        this.rerequestsLaterData = parent.openRange("rcv.rerequests-later-data", 131380L, 0L);
        this.rerequestsPingPong = parent.openRange("rcv.rerequests-ping-pong", 131380L, 0L);
        this.rerequestsCanceled = parent.openRange("rcv.rerequests-canceled", 131380L, 0L);
        this.rerequestsQueued = parent.openRange("rcv.rerequests-queued", 4295098660L, 0L);
        this.rttTimeouts = parent.openRange("rtt.timeouts", 131092L, 0L);
        this.rtoTimeout = parent.open("rtt.rtotimeout", 4295098404L);
        this.estimateFlow = parent.open("rtt.estimateflow", 4294967332L);
        this.dgramsOutstanding = parent.open("snd.dgrams-outstanding", 4294967588L);
        this.newData = parent.openRange("snd.newdata", 131380L, 0L);
        this.reTransmit = parent.openRange("snd.rertransmit", 131380L, 0L);
    }

    public void report()
    {
        // Reporting is posted to the program rather than run on the caller's thread.
        this.program.post(Runnables.toReporter(this.clock));
    }
}
