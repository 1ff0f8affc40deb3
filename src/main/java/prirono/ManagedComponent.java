package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public final class ManagedComponent extends TaskQueueBase implements PeerHandler {

    final DelayedTask scheduler;

    private final PendingStream state9;

    final ScheduledAction sendSide;

    final ScheduledAction receiveSide;

    @Override
    protected void onIdle() {
        // Read first without the lock as a quick exit; the decision itself is made under the lock.
        if (!(state9.closing)) {
            synchronized (state9) {
                // If the outgoing side is not ready or an id is still active, the component closes
                // instead of running the receive step.
                if ((!(state9.outgoing.isEmpty())) || state9.activeId >= 0) {
                    state9.closing = true;
                    state9.closer.run();
                    return;
                }
                receiveSide.doRun();
            }
            // afterRun runs outside the lock and only after doRun.
            receiveSide.afterRun();
        }
    }

    @Override
    protected void retryPending() {
        super.retryPending();
        if (isRunning()) {
            final boolean open = currentSource != null;
            // Only a change from closed to open is applied, and only while running; the timeout is
            // scheduled once for each opening.
            if (open != state9.open) {
                synchronized (state9) {
                    if (!(state9.open)) {
                        state9.open = open;
                        state9.timeoutTask.schedule();
                    }
                }
            }
        }
    }

    @Override
    public boolean attachTo(final Program target, final SessionListener s) {
        boolean result = true;
        // Closed, or already on the target program: handled by moveTo. Otherwise the shared state
        // is released from this component, which closes with 40036, and MovedComponentTask carries on
        // there.
        if (isInProgress() || target == timer) {
            result = moveTo(this, target, s);
        } else {
            synchronized (state9) {
                state9.owner = null;
                state9.closing = false;
                pendingQueue().appendTo(state9.inbox);
                state9.open = true;
            }
            closeWithMessage(40036, "Moved component");
            if (!target.submit(new MovedComponentTask(this, target, s))) {
                // If the target refuses the task, the component closes and false is returned.
                synchronized (state9) {
                    state9.owner = this;
                }
                closeWith("Could not move to shut-down component");
                result = false;
            }

        }
        return result;
    }

    @Override
    public int getCount2() {
        return state9.writeLimit;
    }

    private ManagedComponent(final Program i, final StreamFactory2 f, final StreamFactory2 addr, final PendingStream _state) {
        super(i, f, addr);
        scheduler = new ComponentSendTask(this, this, 2);
        state9 = _state;
        sendSide = new ResumeHandler(this);
        receiveSide = new HealthCheckTask(this);
        // owner and inbox binding are set together under the state's lock.
        synchronized (_state) {
            _state.owner = this;
            _state.inbox.appendTo(pendingQueue());
        }
    }

    @Override
    public int getQueuedCount() {
        synchronized (state9) {
            // Floored at 0; e.g. activeId -1 with a flush result of 0 gives 0.
            return Math.max(0, state9.activeId + state9.outgoing.size());
        }
    }

    /**
     * @param m
     * @param dispatcher Where to try and move to
     * @param s
     * @return Whether the move was started.
     */
    public static boolean moveTo(final PeerHandler m, final Program dispatcher, final SessionListener s) {
        final Program source = m.getScheduler();
        // Must be called on the source program's thread.
        source.ensureProgramThread();
        final boolean result;
        if (m.isInProgress()) {
            result = false;
        } else if (source == dispatcher) {
            // Same program: only a dispatch task is queued, and no state is created.
            source.submit(new SameProgramMoveTask(s, m));
            result = true;
        } else {
            final StreamFactory2 destAddr = m.getInbound();
            final StreamFactory2 rs = m.getOutbound();
            final PendingStream state = new PendingStream(m);
            if (dispatcher.submit(new CrossProgramMoveTask(s, dispatcher, destAddr, rs, state))) {
                result = true;
            } else {
                // If the target refuses the task, m is detached and false is returned.
                m.clearSource(state);
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onStart() {
        // Closes with an empty message unless the state already has a label, a reader or another
        // owner.
        closeWith("");
        super.onStart();
    }

    @Override
    public void onMessage(final String msg) {
        if (isRunning()) {
            closeWith(msg);
            // closeWith runs before closeWithMessage.
            closeWithMessage(40104, msg);
        }
    }

    @Override
    public Object getAttribute(final int codeToSend, final Object data) {
        state9.transport.getScheduler().submit(new DeliveryTask(this, codeToSend, data));
        // Delivery runs later on the transport's scheduler; the result is always null.
        return null;
    }

    @Override
    public boolean write(final ByteReader data, final boolean uninterrupt, final RingBuffer out) {
        final boolean result;
        if (isRunning()) {
            synchronized (state9) {
                state9.outgoing.offer(data, uninterrupt, out);
            }
            // Queued under the lock; the send task is scheduled outside it.
            scheduler.schedule();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int getReadLimit() {
        return state9.readLimit;
    }

    private void closeWith(final String msg) {
        // Only the current owner closes. After a close with a non-null message, label is set, so
        // later calls do nothing.
        if (state9.owner == this && state9.label == null && state9.reader == null) {
            // Both sides are cancelled before the lock is taken.
            receiveSide.cancelled = true;
            sendSide.cancelled = true;
            synchronized (state9) {
                state9.closing = false;
                state9.outgoing.clear();
                state9.inbox.clear();
                state9.label = msg;
                state9.closer.run();
            }
        }
    }

    @Override
    public String toString() {
        return state9.key;
    }

    @Override
    public boolean isBelowLimit() {
        return getQueuedCount() < 5;
    }

    static PendingStream stateOf(final ManagedComponent s) {
        return s.state9;
    }

    static boolean deliver(final ManagedComponent s, final KeyedValue _socket) {
        return s.adoptOutcome(_socket);
    }

    /**
     * Running while the state is still a running code, as for every task.
     */
    @Override
    public boolean isRunning() {
        return isActive();
    }

    /**
     * Fails the component with the code and the message as its value.
     */
    private void closeWithMessage(final int code, final String msg) {
        applyStateValue(code, msg);
    }

    /**
     * Finishes the component with 40001 (Ok) once the send side has nothing more to deliver.
     */
    void complete() {
        applyState(40001);
    }

    /**
     * Optional task that the send task runs before its state check; null for none.
     */
    Runnable callback;

    /**
     * The task working on the shared state for this component, or null when none is active.
     */
    Runnable activeTask;

    /**
     * The queued count at this moment, as kept in the stream's history.
     */
    int snapshot() {
        return getQueuedCount();
    }

    /**
     * Run by the receive side when its check stayed under the threshold: the component closes
     * normally, unless the state already has a label, a reader or another owner.
     */
    void handleFailure() {
        closeWith("");
    }

    // Lets other classes of this package reach the private constructor.
    ManagedComponent(final Program i, final StreamFactory2 f, final StreamFactory2 addr, final PendingStream _state,
                     final ManagedComponent marker) {
        this(i, f, addr, _state);
    }

}
