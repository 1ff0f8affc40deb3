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
        this.duplicated = parent.counter("rcv-dgrams-duplicated", 131380L, 0L);
        this.dgramsOk = parent.counter("rcv.dgrams-ok", 131380L, 0L);
        this.undeliverable = parent.gauge("rcv.dgrams-undeliverable", 4294967588L);
        this.buffered = parent.gauge("rcv.dgrams-buffer", 4294967588L);
        this.rerequestsLaterData = parent.counter("rcv.rerequests-later-data", 131380L, 0L);
        this.rerequestsPingPong = parent.counter("rcv.rerequests-ping-pong", 131380L, 0L);
        this.rerequestsCanceled = parent.counter("rcv.rerequests-canceled", 131380L, 0L);
        this.rerequestsQueued = parent.counter("rcv.rerequests-queued", 4295098660L, 0L);
        this.rttTimeouts = parent.counter("rtt.timeouts", 131092L, 0L);
        this.rtoTimeout = parent.gauge("rtt.rtotimeout", 4295098404L);
        this.estimateFlow = parent.gauge("rtt.estimateflow", 4294967332L);
        this.dgramsOutstanding = parent.gauge("snd.dgrams-outstanding", 4294967588L);
        this.newData = parent.counter("snd.newdata", 131380L, 0L);
        this.reTransmit = parent.counter("snd.rertransmit", 131380L, 0L);
    }

    public void report()
    {
        // Reporting is posted to the program rather than run on the caller's thread.
        this.program.post(Runnables.toReporter(this.clock));
    }
}
