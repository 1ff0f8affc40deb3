package prirono;

import prirono.util.RingBuffer;

/**
 * Offers the slots of a {@link SplitStream} one after another: getValue moves on to the next slot
 * (null once all are taken), getTarget opens that slot's route with its connection type and a
 * view of the query data.
 */
public class ChainIterator implements Holder {
    final SplitStream owner;
    private final SourceSlot[] slots;
    private final ConnectionContext context;
    private final RingBuffer data;
    private int next;
    private SourceSlot current;

    @Override
    public Object getValue() {
        current = next < slots.length ? slots[next++] : null;
        return current;
    }

    @Override
    public StatusListener2 getTarget() {
        // Each slot reads its own view, so the shared query bytes are not consumed.
        return current.source.route.resolveWithCallback(context, current.target, new RingBuffer(data));
    }

    ChainIterator(SplitStream owner, SourceSlot[] slots, ConnectionContext context, RingBuffer data) {
        this.owner = owner;
        this.slots = slots;
        this.context = context;
        this.data = data;
    }
}
