package prirono;

import prirono.util.RingBuffer;

/**
 * Sends a request over a channel and waits for the reply.
 */
public final class ConnectionTest extends KeyedCallbackBase {

    private final ChannelHandler owner;
    private final boolean secure;
    private final boolean compressed;
    private final IntListener mode;
    private boolean finished;
    private StreamSession connection;
    private final RingBuffer address;
    private Runnable timeoutTask;

    static IntListener getMode(final ConnectionTest t) {
        return t.mode;
    }

    static Runnable getTimeoutTask(final ConnectionTest t) {
        return t.timeoutTask;
    }

    /**
     * A task that ends this test with outcome.
     */
    private Runnable taskFor(final KeyedValue outcome) {
        return new Runnable() {
            @Override
            public void run() {
                adoptOutcome(outcome);
            }
        };
    }

    /**
     * A task that completes this test with code.
     */
    private Runnable completer(final int code) {
        return new Runnable() {
            @Override
            public void run() {
                applyState(code);
            }
        };
    }

    private void schedule(final long delay, final Runnable task) {
        timer.schedule(delay, task);
    }

    /**
     * A task that runs step and then next.
     */
    private Runnable chain(final SequentialTaskRunner step, final Runnable next) {
        return new Runnable() {
            @Override
            public void run() {
                runStep(step, next);
            }
        };
    }

    /**
     * Starts step as a child of this test. When it succeeds next runs; otherwise the test ends
     * with the step's outcome.
     */
    private void runStep(final SequentialTaskRunner step, final Runnable next) {
        attach(step);
        step.submit(new Runnable() {
            @Override
            public void run() {
                if (step.isConnected()) {
                    next.run();
                } else {
                    adoptResult(step, "connectiontest");
                }
            }
        });
        step.start();
    }

    /**
     * Start the request/repply cycle
     */
    @Override
    protected void begin() {
        // The timeout is scheduled for 10000 ms before the read step starts.
        timeoutTask = taskFor(TaskTypes.timeoutOutcome);
        schedule(10000L, timeoutTask);
        final TimeoutListener l = new TimeoutListener(this);
        // Reads the request buffer over owner, then chains a StreamSession given 4 << 20 = 4194304,
        // and completes with 40001.
        runStep(new StreamWriter(owner, address),
            chain(connection = new StreamSession(owner,
                false, secure, compressed,
                4 << 20, l), completer(40001)));
    }

    /**
     * Returns the reply received over the connection.
     * @return the reply received over the connection.
     */
    public HttpResponse getReply() {
        // The connection is only set in startTest, so call this after the test has started.
        return connection.getStats();
    }

    /**
     * Prepares the request/reply cycle.
     * @param owner The channel to send the request over.
     * @param request The request to send.
     */
    public ConnectionTest(final ChannelHandler owner,
                final HttpRequestHeader request,
                final boolean secure,
                final boolean compressed,
                final IntListener mode) {
        super(owner.getProgram());
        this.owner = owner;
        this.secure = secure;
        this.compressed = compressed;
        this.mode = mode;
        finished = false;
        address = request.toBuffer();
    }

    /**
     * Closes the channel unless the test succeeded.
     */
    @Override
    protected void onStart() {
        // The owner channel is closed unless the test succeeded.
        if (finished || !isConnected()) {
            owner.close();
        }
        super.onStart();
    }
}
