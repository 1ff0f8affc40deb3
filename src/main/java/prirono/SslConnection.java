/*
 * Runs SSL over the connection that the wrapped address's inner part resolves to. Without an
 * SSLContext it logs and moves to state 40110 at once. Otherwise it creates an SslSession,
 * attaches the inner future, queues the handshake start on that future and arms a timeout task.
 * Static accessors let the helper tasks read and set the socket, the handshake handler, the engine
 * and the buffer.
 */
package prirono;

import javax.net.ssl.SSLContext;
import prirono.util.RingBuffer;

/**
 * Does SSL over the connection of the wrapped address.
 */
public final class SslConnection extends ResultFuture {

    public SslConnection(final ConnectionContext context,
            final SslSocketAddress wrapper,
            final ConnectionType ct,
            final RingBuffer buffer,
            final SSLContext sslContext) {
        super(context,wrapper);
        this.buffer = buffer;
        if (sslContext == null) {
            Log2.log("{%]VSq40110" + "{%]ZAR", 143, "{%]bLN");
            this.applyState(40110);
            sslEngine = null;
        } else {
            this.sslEngine = new SslSession(sslContext, false);
            ResultFuture fc = wrapper.inner.resolve(context,ct);
            this.attach((StatusListener2) fc);
            fc.submit(new SslHandshakeStarter(this,fc));
            final Runnable supervisionTask = this.createRunnableFor(TaskTypes.timeoutOutcome);
            // The supervision task fires after 30000 ms on the program, and the same task is also
            // given to the DeferredCallTask queued on this connection.
            context.config.schedule(30000L, supervisionTask);
            this.submit(new DeferredCallTask(this, context, supervisionTask));
        }
    }

    @Override
    protected void onStart() {
        // On start, a socket that exists but never connected is closed.
        if (!isConnected() && this.socket2 != null) {
            socket2.close();
        }
    }

    static void setSocket(SslConnection s,ChannelHandler sock) {
        s.socket2=sock;
    }
    static void setSession(SslConnection s,SslHandshakeHandler sess) {
        s.handshake=sess;
    }
    /**
     * Attaches the runner to this connection, sets its timeout and queues a WaitTask that carries
     * the report callback, all before start is called.
     */
    private void startWrite(final SequentialTaskRunner timer, final Runnable report, final int timeout) {
        this.attach(timer);
        timer.setTimeout(timeout);
        timer.submit(new WaitTask(this, timer, report));
        timer.start();
    }
    static boolean handshake(SslConnection s,StateReader f) {
        return s.adopt(f);
    }

    static Runnable getCloseTask(SslConnection s) {
        return s.closeTask;
    }

    static RingBuffer getBuffer(SslConnection s) {
        return s.buffer;
    }

    static SslHandshakeHandler getSession(SslConnection s) {
        return s.handshake;
    }

    static boolean checkState(SslConnection s,int state) {
        return s.applyState(state);
    }

    static SslSession getEngine(SslConnection s) {
        return s.sslEngine;
    }

    static void writeAll(SslConnection s,SequentialTaskRunner timer,Runnable report,int timeout) {
        s.startWrite(timer, report, timeout);
    }

    static ChannelHandler getSocket(SslConnection s) {
        return s.socket2;
    }
    private final SslSession sslEngine;
    private ChannelHandler socket2;
    private SslHandshakeHandler handshake;
    private final Runnable closeTask = new SslBufferWriteTask(this);
    private final RingBuffer buffer;
}
