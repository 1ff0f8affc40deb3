/*
 * Drives a pending stream's read after its transport runs. It polls the transport's state code and
 * end flag, keeps activeId as a progress marker, and registers once as a listener while input can
 * still arrive. At the end it either finishes or, when outgoing is not ready, attaches incoming
 * and takes the label as pending. An empty pending message closes the transport; any other is
 * delivered.
 */
package prirono;

import prirono.util.RingBuffer;

public final class ReadTask3 extends ScheduledAction implements ByteSource
{
    boolean eof;
    int count;
    String pending;
    final PendingStream owner4;

    @Override
    void afterRun()
    {
        while (this.pending == null)
        {
            this.owner4.incoming.setReady(this.owner4.transport, true);
            this.count = this.owner4.transport.getStateCode();
            this.eof = this.owner4.transport.hasEnded();
            if (!this.eof)
            {
                this.reschedule();
                if (!this.owner4.reading)
                {
                    this.owner4.reading = true;
                    this.owner4.transport.addListener(this);
                }

                return;
            }

            // A negative activeId means finish has already retired the stream.
            if (this.owner4.activeId < 0)
                return;

            synchronized (this.lock)
            {
                if (!this.owner4.outgoing.isReady())
                {
                    this.doRun();
                    // Loops again; doRun set pending, so the loop ends unless the label was null.
                    continue;
                }

                this.finish();
            }

            return;
        }

        this.owner4.incoming.clear();
        if (this.pending.length() == 0)
            this.owner4.transport.close();
        else
            this.owner4.transport.onMessage(this.pending);

    }

    @Override
    void doRun()
    {
        this.owner4.outgoing.attach(this.owner4.incoming);
        this.pending = this.owner4.label;
        this.finish();
    }

    void finish()
    {
        if (this.eof && this.owner4.incoming.isEmpty())
        {
            this.owner4.activeId = -1;
            if (this.owner4.owner != null && this.owner4.closing)
                this.owner4.owner.scheduler.cancel();
        }
        else
        {
            this.reschedule();
        }

    }

    private void reschedule()
    {
        // Example: state code 3 with 2 items queued gives activeId 5.
        this.owner4.activeId = this.count + this.owner4.incoming.size();
    }

    ReadTask3(PendingStream stream)
    {
        super(stream.transport, stream);
        this.owner4 = stream;
    }

    @Override
    void beforeRun()
    {
        this.count = this.owner4.transport.getStateCode();
        this.eof = this.owner4.transport.hasEnded();
    }

    @Override
    public RingBuffer view()
    {
        // Clears the reading flag so afterRun may register again, and supplies no bytes.
        this.owner4.reading = false;
        this.afterRun();
        return null;
    }
}
