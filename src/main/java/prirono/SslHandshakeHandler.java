/*
 * Drives an SSL handshake for a transport channel with two tasks, a HandshakeTask and an
 * SslDelegatedTaskRunner, which reach this handler's state through the static accessors. begin
 * queues the HandshakeTask and sets a 30000 timeout. The handshake status comes from a one-shot
 * pending value when one was stored, otherwise from the executor's last result. runOn lets a step
 * run inside a followed listener.
 */
package prirono;

import javax.net.ssl.SSLEngineResult;

public final class SslHandshakeHandler extends KeyedCallbackBase {
    private SslStreamChannel sslEngine;
    private int stepCount;
    /**
     * One-shot override: the next status read returns it and clears it.
     */
    private SSLEngineResult.HandshakeStatus pendingStatus;
    private final Runnable wrapTask;
    private final Runnable unwrapTask;
    private final ChannelHandler transport;
    private final SslSession executor;
    private final String logPrefix;

    SslStreamChannel getSslEngine() {
        return this.sslEngine;
    }

    private SSLEngineResult.HandshakeStatus nextHandshakeStatus() {
        SSLEngineResult.HandshakeStatus status;
        if (this.pendingStatus != null) {
            status = this.pendingStatus;
            this.pendingStatus = null;
        } else {
            // Without an override, the status of the SslSession's last result is used.
            status = this.executor.getLastResult().getHandshakeStatus();
        }
        return status;
    }

    static boolean applyStateOf(final SslHandshakeHandler handler, final int n) {
        return handler.applyState(n);
    }

    static SSLEngineResult.HandshakeStatus pollHandshakeStatus(final SslHandshakeHandler handler) {
        return handler.nextHandshakeStatus();
    }

    static void setSslEngine(final SslHandshakeHandler handler, final SslStreamChannel sslEngine) {
        handler.sslEngine = sslEngine;
    }

    static String getLogPrefix(final SslHandshakeHandler handler) {
        return handler.logPrefix;
    }

    static void setPendingStatus(final SslHandshakeHandler handler, final SSLEngineResult.HandshakeStatus pendingStatus) {
        handler.pendingStatus = pendingStatus;
    }

    public SslHandshakeHandler(final SslSession executor, final ChannelHandler transport, final String name) {
        super(transport.getScheduler());
        this.wrapTask = new HandshakeTask(this);
        this.unwrapTask = new SslDelegatedTaskRunner(this);
        this.transport = transport;
        this.executor = executor;
        // Prefix of the form "[name] " for log lines.
        this.logPrefix = "[" + name + "] ";
    }

    @Override
    protected void begin() {
        this.timer.submit(this.wrapTask);
        // The timeout is set after the first task is queued.
        this.setTimeout(30000);
    }

    static ChannelHandler getTransport(final SslHandshakeHandler handler) {
        return handler.transport;
    }

    static void dispatchTask(final SslHandshakeHandler handler, final CompositeListener listener, final Runnable runnable) {
        handler.runOn(listener, runnable);
    }

    /**
     * Runs the step once the listener has finished; the listener is followed and started here.
     */
    private void runOn(final CompositeListener listener, final Runnable step) {
        attach(listener);
        listener.submit(step);
        listener.start();
    }

    static Runnable getUnwrapTask(final SslHandshakeHandler handler) {
        return handler.unwrapTask;
    }

    static int getStepCount(final SslHandshakeHandler handler) {
        return handler.stepCount;
    }

    static void setStepCount(final SslHandshakeHandler handler, final int stepCount) {
        handler.stepCount = stepCount;
    }

    static Runnable getWrapTask(final SslHandshakeHandler handler) {
        return handler.wrapTask;
    }

    static SslSession getExecutor(final SslHandshakeHandler handler) {
        return handler.executor;
    }
}
