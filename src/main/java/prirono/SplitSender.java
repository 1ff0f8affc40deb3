package prirono;

import java.util.Objects;
import prirono.collections.util.ObjectHashMap;
import prirono.util.DurationFormat;
import prirono.util.Hashes;
import prirono.util.Hashes;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;

/**
 * Connection pool spreading one stream session over several source slots. Each slot gets its own
 * ConnectionTask, and a PRIORITY attribute overrides the default priority.
 */
public final class SplitSender extends AbstractConnectionPool {
    
    private int sequence2 = 1;
    private int nonceCounter;

    final ObjectHashMap pending4 = new ObjectHashMap();
    final SplitStreamSession session;
    byte[] nonce;

    /**
     * Set by the session on the side that opens the split; the pool then initiates the fetches.
     */
    boolean initiator;

    /**
     * While set, nextNonce hands out 0 for every request.
     */
    boolean inhibit;

    SplitSender(final SplitStreamSession object) {
        super(object.timer, 4011, 4, "{%]9hh");
        session = object;
        for (final SourceSlot source : object.sources) {
            source.connection = new ConnectionTask(Objects.requireNonNull(source), this);
            source.scheduler = new SourceEstimator(this, source);
            final Integer priority;
            if ((priority = (Integer) source.source.route.getAttribute(NodeAttribute.PRIORITY)) != null) {
                source.connection.priority = priority;
            }
            connections.put(source.source, source.connection);
        }
        
    }

    @Override
    protected void onInit() {
        // Shifting left by 2 leaves the low two bits of the starting counter clear.
        nonceCounter = Hashes.hashInt(1 << 30) << 2;
        // Exactly one stream pipe must exist when the pool starts.
        Preconditions.checkArgument(session.sessions.length == 1);
        new DownloadTask(session.sessions[0]).start();
    }

    /**
     * Out-of-range ids are ignored. Server side allows one request per slot at a time, and only if
     * newGeneration has not fallen behind source.failures. failures then becomes the new request
     * id, so later calls must pass at least that value.
     */
    void requestSegment(final int newGeneration, final int id) {
        if (id >= 0 && id < session.sources.length) {
            final SourceSlot source = session.sources[id];
            if (session.isServerSide()) {
                Preconditions.checkArgument(nonce != null);
                if (!source.active && newGeneration >= source.requestGeneration) {
                    source.active = true;
                    final int requestId = sequence2++;
                    source.requestGeneration = requestId;
                    // Sized as nonce + 5, because a varint int takes at most 5 bytes.
                    final RingBuffer buffer = new RingBuffer(nonce.length + 5);
                    buffer.writeBytes(nonce);
                    buffer.writeInt(requestId);
                    final ResultFuture future = source.source.route.resolveWithCallback(timer.getConnectionContext(), source.target, buffer);
                    final ResponseHandler handler = new ResponseHandler(this, source, requestId, id);
                    future.deliverTo(new ChunkedBuffer(SplitStreamSession.SPLIT_REPLY, "split3!", handler));
                }
            } else {
                // Client side only moves the generation forward and reschedules the slot's
                // connection.
                if (source.requestGeneration < newGeneration) {
                    source.requestGeneration = newGeneration;
                    source.connection.reschedule();
                }
            }
        }
    }

    /**
     * The new pipe goes first in a fresh array. Replacing the array rather than editing it keeps
     * snapshots taken by onStop and resendAll intact.
     */
    void addFetch(final SourceSlot source, final int sessionId, final RingBuffer headers, final ChannelHandler ch) {
        final StreamPipe session = new StreamPipe(this.session, source, sessionId, headers, ch);
        Log2.log("{%]lJg" + session, 15, "{%]9hh");
        final StreamPipe[] streams = new StreamPipe[this.session.sessions.length + 1];
        streams[0] = session;
        System.arraycopy(this.session.sessions, 0, streams, 1, this.session.sessions.length);
        this.session.sessions = streams;
        session.start();
        new DownloadTask(session).start();
    }

    @Override
    protected void onStop() {
        final StreamPipe[] snapshot = session.sessions;
        for (int i = 0; i < snapshot.length; ++i) {
            snapshot[i].fail("{%]bPO");
        }
        super.onStop();
    }

    @Override
    protected void onClose() {
        SplitStreamSession.unsupported();
    }

    ChunkedBuffer createNonceRequest(final byte[] preamble, final SourceSlot source) {
        final DataReceivedHandler handler = new DataReceivedHandler(this, source);
        final ChunkedBuffer buffer = new ChunkedBuffer(preamble, "split3-nonce", handler);
        buffer.offset = 4;
        buffer.data = SplitStreamSession.SPLIT_REPLY;
        return buffer;
    }

    private void resendAll(final int sequence, final int ordinal) {
        final StreamPipe[] snapshot = session.sessions;
        for (int i = 0; i < snapshot.length; ++i) {
            final StreamPipe source = snapshot[i];
            if (!source.stream.isInProgress()) continue;
            source.sendIndexed(sequence, ordinal);
        }
    }

    /**
     * First restarts a download on a pipe of this slot that has no listener and no activity in the
     * last 120 s. For example, at now = 500000 the cutoff is 380000. Failing that, server side
     * re-requests a segment; client side resends and checks again after 5 s with the captured
     * generation.
     */
    void retryFetch(final SourceSlot source) {
        final int id = source.source.index;
        final long bytes = timer.nowMillis() - 120000L;
        for (int i = 0; i < session.sessions.length; ++i) {
            final StreamPipe retry = session.sessions[i];
            if (retry.peer != source || retry.listener != null || retry.bytesIn >= bytes) continue;
            new DownloadTask(retry).start();
            return;
        }
        if (session.isServerSide()) requestSegment(source.requestGeneration, id);
        else {
            final int generation = source.requestGeneration;
            resendAll(source.requestGeneration, id);
            setTimeout(5000L, new SplitRetry(this, source, generation));
        }
    }

    /**
     * Never returns zero unless inhibit is set, in which case it always returns zero.
     */
    int nextNonce() {
        int nonce;
        if (inhibit) nonce = 0;
        else do nonce = Hashes.hashInt(++nonceCounter); while (nonce == 0);
        return nonce;
    }

    @Override
    public void dump(final TextAppender buffer) {
        for (int i = 0; i < session.sessions.length; ++i) {
            final StreamPipe retry = session.sessions[i];
            buffer.appendOrNull("\n\t");
            if (retry.listener != null) {
                buffer.appendOrNull(retry.listener.getLabel());
                buffer.appendOrNull(" - ").appendObject(retry.listener);
            } else {
                if (retry.bytesIn < 0) buffer.appendOrNull("{%]WHO");
                else {
                    buffer.appendOrNull("{%]URZ");
                    final long delay = timer.nowMillis() - retry.bytesIn;
                    DurationFormat.appendCompactToText(buffer, delay);
                }
                buffer.appendOrNull(" - ").appendObject(retry);
            }
            if (retry.flushPending) buffer.appendOrNull("{%]NES");
        }
        
    }

    /**
     * unsupported() runs before any worker is built.
     */
    @Override
    protected QueueItem createTask() {
        SplitStreamSession.unsupported();
        return new BlockRequest(this);
    }

    @Override
    public String toString() {
        return "{%]nQT" + session + "{%]ZBl";
    }

    static void resendAllFor(SplitSender other, int requestId, int sequenceId) {
        other.resendAll(requestId, sequenceId);
    }

    static void runLater(SplitSender other, Runnable other2) {
        other.timer.submit(other2);
    }
}
