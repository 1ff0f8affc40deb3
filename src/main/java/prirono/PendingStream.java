package prirono;

import prirono.util.ByteSink;
import prirono.util.RingBuffer;
import prirono.util.Runnables;

/**
 * A stream registered with a {@link PeerHandler}; unregisters itself when released.
 */
public final class PendingStream extends Monitor implements
        ValueValidator {
    ManagedComponent owner;
    KeyedValue reader;
    String label;
    boolean closing;

    boolean reading, open = true;

    final PacketQueue inbox = new PacketQueue();
    boolean ready = true;
    private final Runnable cleanupTask = new CoreStartTask(this);

    int activeId = -1;

    final BufferQueue outgoing = new BufferQueue();
    final BufferQueue incoming = new BufferQueue();

    final PeerHandler transport;
    final int readLimit, writeLimit;
    final Runnable flushTask;
    final String key;
    final UpdateStateTask timeoutTask;
    final ReadTask3 closer;

    /** Queued counts seen by the send side, one per run. */
    final SampleHistory history = new SampleHistory(16);
    /** Set while a send run works on the state; cleared once no task is active. */
    boolean running;
    /** Released each time the send side goes idle. */
    final java.util.concurrent.Semaphore signal = new java.util.concurrent.Semaphore(0);

    /** Failed receive checks; with the queued packets it makes up the health count. */
    int failCount;
    /** The packets still queued in the inbox. */
    final Countable queuedPackets = new Countable() {
        @Override
        public int count() {
            return inbox.size();
        }
    };
    /** Set by the receive check when the health count reached its limit. */
    boolean thresholdReached;
    /** Fired when the receive check reaches the limit. */
    final prirono.util.Listener reporter = new prirono.util.Listener();

    /**
     * Registers with the transport, schedules flushTask and adds a close listener. release()
     * removes the registration and the scheduled task.
     */
    PendingStream(PeerHandler transport) {
        this.transport = transport;
        readLimit = transport.getReadLimit();
        writeLimit = transport.getCount2();
        transport.setSource(this);

        flushTask = Runnables.toCleanup(transport);
        this.transport.getScheduler().submit(flushTask);
        transport.submit(cleanupTask);
        key = "{%]gf1" + transport.toString();
        timeoutTask = new UpdateStateTask(this);
        closer = new ReadTask3(this);
    }

    /**
     * Queues the data under the monitor and records in ready whether the stream was still open.
     * Unregistering happens after the lock is dropped. This always returns false.
     */
    @Override
    public boolean validate(ByteSink t, boolean completePending,
            RingBuffer incomingPayload) {
        synchronized (this) {
            inbox.enqueue(t, completePending, incomingPayload);
            ready = open;

            // owner may be unset. Only an open stream with an owner wakes the send side.
            if (open && owner != null)
                owner.sendSide.schedule();
        }
        if (!ready) {
            transport.clearSource(this);
        }
        return false;
    }

    /**
     * timeoutTask and closer are stopped through their cancelled flags rather than removed.
     */
    private void release() {
        transport.getScheduler().cancel(flushTask);
        transport.clearSource(this);
        transport.removeListener((ByteSource) closer);
        timeoutTask.cancelled = true;
        closer.cancelled = true;
    }

    static void releaseSession(PendingStream pn) {
        pn.release();
    }

}
