package prirono;

import java.io.IOException;
import java.util.Objects;

import prirono.util.RingBuffer;
import prirono.util.Runnables;

/**
 * Retries a {@link ConnectionStream} on its {@link TcpSelector}, falling back
 * to a {@link NullChannel}.
 */
public class RequestRetryTask implements Runnable {
    final ConnectionStream owner;

    private final Program scheduler;

    private final Connector4 sink;

    private final RingBuffer target;

    boolean pending;
    final Runnable deferredRun;

    @Override
    public void run() {
        // The selector is looked up by the state's key. If it is missing, or its name is not the
        // same String instance as the state's name (compared with !=), the task falls back to a
        // NullChannel.
        final TcpSelector o = (TcpSelector) scheduler.lookup(ConnectionStream.selectorOf(owner).key);
        if (o == null) {
            Log2.log((Object) ("{%]AW1"

                    + ConnectionStream.selectorOf(owner).name),

                    10, "{%]8jh");

            fail();
        } else if (o.name != ConnectionStream.selectorOf(owner).name) {
            Log2.log((Object) ("{%]0v8"

                    + ConnectionStream.selectorOf(owner).name + "{%]dzd" + o.name),

                    5, "{%]8jh");
            fail();
        } else if (pending) {
            TcpSelector.post(o, this);
            pending = false;
            scheduler.submit(deferredRun);
        } else {
            // Later runs cancel deferredRun before building the new ConnectionStream. An
            // IOException during that step also ends in fail().
            scheduler.cancel(deferredRun);
            ConnectionStream c1;
            try {
                c1 = new ConnectionStream(Objects.requireNonNull(o),
                        ConnectionStream.socketOf(owner), true);
                ConnectionContext.initTcpSockets(c1);
            } catch (IOException j) {
                Log2.log(j, "{%]joU",
                        12, "{%]8jh");
                fail();
                return;
            }
            sink.accept(target, c1);
        }
    }

    /**
     * Closes the copied stream and gives sink a NullChannel with the same local and remote
     * endpoints.
     */
    private void fail() {
        try {
        ConnectionStream.socketOf(owner).close();
        } catch (IOException e) {
            Log2.log(e, "closing the socket failed", 12, "{%]8jh");
        }
        sink.accept(
                target,
                new NullChannel(scheduler,
                        TaskTypes.internalErrorOutcome,
                        owner.getLocal(), owner.getRemote()));
    }

    RequestRetryTask(ConnectionStream c1, Program i, Connector4 tx1, RingBuffer y1) {
        owner = c1;
        scheduler = i;
        sink = tx1;
        target = y1;
        pending = true;
        deferredRun = Runnables.toRunnable(ConnectionStream.socketOf(c1));
    }
}
