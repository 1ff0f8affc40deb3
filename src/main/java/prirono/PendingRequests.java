/*
 * Pools idle PooledHttpConnections in deques keyed by endpoint: submit claims a connection by
 * setting its connectionTask and schedules it to run after 300000 ms (five minutes), take hands
 * back the most recently added usable one, and shutdown closes whatever is still pooled.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.DeadlineExpiringMap;
import prirono.collections.util.RingDeque;
import prirono.util.RingBuffer;

public final class PendingRequests extends ManagedService {
    final ObjectHashMap pending3 = new ObjectHashMap();
    final RingBuffer buffer = new RingBuffer(8000);
    final DeadlineExpiringMap sink;

    @Override
    protected void onShutdown() {
        // The deques are copied out before the map is cleared, so each can still be closed
        // afterwards.
        RingDeque[] queues = new RingDeque[this.pending3.size()];
        this.pending3.copyValues(queues);
        this.pending3.clear();
        for (RingDeque queue : queues) {
            ListenerUtil.closeAll(queue);
        }
        super.onShutdown();
    }

    void submit(PooledHttpConnection handler) {
        // A connection or pool reporting isInProgress() is closed rather than pooled.
        if (handler.isInProgress() || isInProgress()) {
            handler.close();
            return;
        }
        // A connection may sit in only one pool; take clears connectionTask again.
        Preconditions.checkState(handler.connectionTask == null);
        handler.connectionTask = this;
        RingDeque queue = (RingDeque) this.pending3.remove(handler.endpoint);
        if (queue == null) {
            ObjectHashMap map = this.pending3;
            ContainerNode endpoint = handler.endpoint;
            queue = new RingDeque();
            map.put(endpoint, queue);
        }
        queue.addLast(handler);
        this.scheduler.schedule(300000L, handler);
    }

    PooledHttpConnection take(ContainerNode endpoint) {
        RingDeque queue = (RingDeque) this.pending3.remove(endpoint);
        if (queue == null) {
            return null;
        }
        if (queue.isEmpty()) {
            Log2.log((Object) ("{%]OEW" + endpoint), 5, "{%]kc4");
            this.pending3.remove(endpoint);
            return null;
        }
        PooledHttpConnection handler;
        // Newest first: e.g. deque [a, b, c] with c inactive and b active gives b, and c is not
        // put back. The last remaining entry is returned even if inactive.
        do {
            handler = (PooledHttpConnection) queue.removeLast();
            handler.connectionTask = null;
            if (queue.isEmpty()) {
                this.pending3.remove(endpoint);
                return handler;
            }
        } while (!handler.isActive());
        return handler;
    }

    public PendingRequests(Program program) {
        super(program);
        program.attach((TaskQueue3) this);
        this.sink = new DeadlineExpiringMap(program);
    }
}
