package prirono;

public class SequentialTaskRunner extends TaskBase implements CompositeListener {
    private final DeferredRunner queue = new DeferredRunner();

    public void detach(StatusListener2 stream) {
        submitSync(stream);
        stream.remove(new SendTask(this, stream, "\ueecc", null));
    }

    protected boolean runNow(TaskQueue3 stream) {
        boolean status;
        if (stream.hasEnded())
            status = true;
        else {
            ChildStopperEq stopper
                    = new ChildStopperEq(this, stream);
            stream.submit(new BoundRunnable(this, stopper));
            status = tryEnqueue(stopper);
        }
        return status;
    }

    protected void onAfterRun() {
    }

    protected final boolean applyStateValue(int code, Object data) {
        boolean result = true;
        // onFailure runs before any check, even when the runner has already failed.
        checkProgramThread();
        if (!StatusCodes.isShutdownCode(code)) {
            Log2.log(new StringBuilder("{%]wTb")
                    .append(StatusCodes.describe(code)).append("{%]ZAW").toString(),
                    5, "{%]UYm");
            // Non-failure codes are logged and replaced with 40025.
            code = 40025;
        }
        if (StatusCodes.isShutdownCode(state))
            result = false;
        else {
            Object cleanup = transform(code, data);
            // If transform itself moved the state to failure, this returns early without onEnd
            // while the queue still has pending work.
            if (StatusCodes.isShutdownCode(state)) {
                if (!queue.isDone())
                    return result;
            } else {
                // transform must map okOutcome to okOutcome and nothing else to it.
                Preconditions.checkState((cleanup == TaskTypes.okOutcome) == (data == TaskTypes.okOutcome));
                setState(code, cleanup);
            }
            // Order matters: onEnd, then queued tasks, then onAfterRun.
            onEnd();
            queue.run();
            onAfterRun();
        }
        return result;
    }

    protected void submitAsync(TaskQueue3 stream) {
        enqueue(stream, true, "\ueecc");
    }

    protected boolean submitSync(TaskQueue3 stream) {
        ChildStopperEq stopper
                = new ChildStopperEq(this, stream);
        stream.remove(new BoundRunnable(this, stopper));
        return cancelTask(stopper);
    }

    private void enqueue(TaskQueue3 stream, boolean startNow, String reason) {
        SendTask stop = new SendTask(this, stream, reason, null);
        // Added to the runner's queue only if the stream accepted the task and startNow is set.
        if (stream.submit(stop) && startNow)
            tryEnqueue(stop);
    }

    protected final void execute(TaskQueue3 stream) {
        SendTask stop = new SendTask(this, stream, null, null);
        stream.remove(stop);
        cancelTask(stop);
    }

    protected void onStart() {
    }

    /**
     * Runs the task on this runner's program.
     */
    public void execute(Runnable task) {
        timer.submit(task);
    }

    protected boolean submitStatus(StatusListener3 stream) {
        return tryEnqueue(new ChildStopperEq(this, stream));
    }

    protected final boolean cancelTask(Runnable task) {
        // Cancel and remove both go through queue.remove, the same call.
        return queue.remove(task);
    }

    protected int swapMode(int mode) {
        int previous;
        // Only running codes are accepted, and only while active. The previous code is always
        // returned.
        if (!StatusCodes.isRunningCode(mode)) {
            Log2.log(new StringBuilder("{%]0sZ")
                    .append(StatusCodes.describe(mode)).toString(), 5, "{%]UYm");
            previous = state;
        } else if (isActive()) {
            previous = state;
            state = mode;
        } else
            previous = state;
        return previous;
    }

    protected void enqueueNamed(StatusListener2 stream, String reason) {
        // Callers must pass a TaskQueue3, or the cast throws.
        runNamed((TaskQueue3) stream, reason);
    }

    public final boolean submit(Runnable runnable) {
        return queue.submit(runnable);
    }

    public SequentialTaskRunner(Program program) {
        super(program);
        // RunnerShutdownTask is the first entry in the runner's queue.
        queue.enqueue(new RunnerShutdownTask(this));
    }

    protected void onEnd() {
    }

    protected final void runNamed(TaskQueue3 stream, String reason) {
        runNow(stream);
        // runNow happens first; the enqueue after it only registers and does not start.
        enqueue(stream, false, reason);
    }

    public boolean attach(StatusListener2 stream) {
        return runNow((TaskQueue3) stream);
    }

    /**
     * Runs the listener under this runner: it is attached, onDone runs once it is done, and then
     * it is started.
     */
    public final void runWith(CompositeListener listener, Runnable onDone) {
        attach(listener);
        listener.submit(onDone);
        listener.start();
    }

    public final boolean isFinished() {
        return hasEnded();
    }

    /**
     * True once start has moved the runner out of its initial state.
     */
    public final boolean isStarted() {
        return !describe();
    }

    /**
     * Makes the child part of this runner, as attach does: the runner ends when the child does.
     */
    protected final boolean addChild(TaskQueue3 child) {
        return runNow(child);
    }

    protected void dispatchNamed(StatusListener2 stream) {
        runNamed((TaskQueue3) stream, "\ueecc");
    }

    /**
     * Whether a status code reported for the named entry is taken; every code is by default.
     */
    protected boolean acceptsCode(String name, int code) {
        return true;
    }

    protected boolean tryEnqueue(Runnable runnable) {
        return queue.enqueue(runnable);
    }

    protected final void enqueueAll(StatusListener2[] callers) {
        for (int i = 0; i < callers.length; i++)
            enqueueNamed(callers[i], "\uee11");
    }

    public final boolean remove(Runnable runnable) {
        return queue.remove(runnable);
    }

    protected Object transform(int code, Object data) {
        return data;
    }

    private Runnable timeout;

    /**
     * Starts a runner still in its initial state: it turns running (10001), then onInit, onStart
     * and begin run in that order. Later calls do nothing.
     */
    public void start() {
        if (describe()) {
            swapMode(10001);
            onInit();
            onStart();
            begin();
        }
    }

    protected void onInit() {
    }

    protected void begin() {
    }

    /**
     * Runs from the queue once the runner has finished; the armed timeout is dropped first.
     */
    protected void onShutdown() {
        if (timeout != null)
            timer.cancel(timeout);
        onStop();
    }

    protected void onStop() {
    }

    public boolean isActive() {
        return isInProgress();
    }

    /**
     * True once the runner has finished and its queue has run.
     */
    public final boolean getRootKind() {
        return queue.isDone();
    }

    /**
     * Fails the runner with 40105 (Timeout) once delay ms pass, unless it has finished by then.
     */
    public final void setTimeout(long delay) {
        setTimeout(delay, createTaskFor(40105));
    }

    /**
     * Arms onTimeout to run after delay ms, replacing any timeout armed before.
     */
    protected final void setTimeout(long delay, Runnable onTimeout) {
        if (timeout != null)
            timer.cancel(timeout);
        timeout = onTimeout;
        timer.schedule(delay, onTimeout);
    }
}
