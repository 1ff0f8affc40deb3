/*
 * Distributes pending QueueItems across WindowedSender children. Items wait in a red-black set
 * ordered by QueueItem.DEFAULT_ORDER. pump runs dispatch passes: children with a large timeout
 * budget are offered the set's last item directly, then the RouteAcceptor and the subclass's
 * tryDispatch take over. During a pass, pending membership changes are deferred into
 * pendingRemovals and applied by drainPending, and pump repeats while any were deferred. Ticks go
 * through one readyCallback, submitted at most once until needsUpdate is cleared, and a deadline
 * check reports the child with the largest pacer time to onChildError.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ListIteratorView;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RedBlackSet;
import prirono.util.TextAppender;

public abstract class TaskScheduler extends SequentialTaskRunner {

    public RateController     controller     = null;
    /**
     * Cleared before each pass and by drainPending; if set during a pass, direct offers stop and
     * dispatch returns right after the strategy runs.
     */
    protected boolean         inUse;
    /**
     * Cache of open children built by activeChildren; null means rebuild, and only addChild and
     * removeChild clear it.
     */
    WindowedSender[]          activeChildren = null;
    /**
     * Reset at each dispatch to twice the child count plus two, minus two for each child found not
     * open, and raised by two in addChild.
     */
    int                       freeChildren;
    /**
     * Lets dispatch proceed even with pending empty; dispatch clears it once it goes ahead.
     */
    boolean                   pendingChanges;

    private QueueItem         current;                              // Item taken from pending to offer to a child,
                                                                    // null if nothing.

    public final static ValueTransformer              defaultPolicy        = new GrowthPolicy(14);
    public final static RouteAcceptor                 defaultStrategy      = new RequestDistributor();

    /**
     * Items whose pending membership changes while feedingController is set; drainPending adds or
     * removes each afterwards, so pending stays as is until the pass ends.
     */
    private ObjectSet         pendingRemovals;

    /**
     * True while readyCallback is submitted. requestTick does not resubmit and scheduleWakeup does
     * nothing until onStart or setScheduledFlag clears it.
     */
    private boolean           needsUpdate          = false;
    private final Runnable    readyCallback        = new PeriodicTask(this);
    /**
     * Truncated to int; item deadlines and controller timings are int millisecond offsets from it.
     */
    private final int         startTime;                            // Time this controller was constructed.

    public final String       name;

    final ValueTransformer    policy;

    private final RouteAcceptor                       strategy;

    private final RedBlackSet pending              = new RedBlackSet(QueueItem.DEFAULT_ORDER);
    /**
     * Set from the start of dispatch until drainPending. While set, pump will not re-enter, and
     * retire, requeue and attach defer pending changes.
     */
    private boolean           feedingController    = false;

    final int                 capacity;

    /**
     * Starts at 1, so each bound item gets a distinct increasing priority.
     */
    private int               nextOrdinal          = 1;

    /**
     * 100 below Long.MAX_VALUE, so checkDeadline cannot fire until addChild or removeChild calls
     * resetDeadline.
     */
    private long              deadline             = 9223372036854775707L;

    public boolean            tracing              = false;
    public NamedEntry         key                  = null;
    Monitor                   monitor              = null;
    WindowedSender[]          children             = new WindowedSender[0];

    protected TaskScheduler(Program program_, int capacity_, String name_) {
        this(program_, capacity_, defaultPolicy, defaultStrategy, name_);
    }

    protected TaskScheduler(Program program_, int capacity_, ValueTransformer policy_, RouteAcceptor strategy_,
            String name_) {
        super(program_);
        name = (name_ == null) ? "{%]P0u" : name_;
        policy = policy_;
        strategy = strategy_;

        capacity = capacity_;
        startTime = (int) program_.nowMillis();
    }

    private void enqueuePending(QueueItem item_) {
        // Created lazily; a non-null set also tells pump another pass is needed.
        if (pendingRemovals == null) pendingRemovals = new ObjectSet();
        pendingRemovals.add(item_);
    }

    final ListIteratorView pendingIterator() {
        return pending.iterator3();
    }

    /**
     * A done item leaves pending, loses its marker and is reset; any other goes back into pending
     * marked. Always ends the pass by clearing inUse and feedingController, even with nothing
     * deferred.
     */
    private void drainPending() {
        if (pendingRemovals != null) {
            requestTick();
            while (!pendingRemovals.isEmpty()) {
                QueueItem queueItem1 = (QueueItem) pendingRemovals.removeFirst();
                if (queueItem1.done) {
                    pending.removeKey(queueItem1);
                    queueItem1.cancelled = false;
                    queueItem1.reset();
                } else {
                    pending.add(queueItem1);
                    queueItem1.cancelled = true;
                }
            }
            pendingRemovals = null;
        }
        inUse = false;
        feedingController = false;
    }
    
    final void deferUntilReady(QueueItem item_) {
        // Acts only on an unfinished, unmarked item while the scheduler has not ended; a done item
        // is only flagged timedOut, any other is retired to pending.
        if (!item_.isDone() && !item_.cancelled && !hasEnded()) {
            if (item_.done) item_.timedOut = true;
            else retire("{%]zNO", item_);
        }
    }

    final void addChild(WindowedSender child_) {
        // The new child goes to index 0 after each existing child gets checkIdle, and it is
        // attached as a status listener before a tick is requested.
        Preconditions.checkState(isActive());
        resetDeadline();
        freeChildren += 2;

        for (int i_ = 0; i_ < children.length; i_++)
            children[i_].checkIdle();

        WindowedSender[] file = new WindowedSender[children.length + 1];
        System.arraycopy(children, 0, file, 1, children.length);
        file[0] = child_;
        children = file;

        // The array changed, so the open-children cache is dropped.
        activeChildren = null;

        attach((StatusListener2) child_);
        requestTick();
    }

    public final int activeCount() {
        // Example: 10 pending items after a dispatch that saw 3 open children (freeChildren 8)
        // give 2.
        return pending.size() - freeChildren;
    }

    final boolean hasMultipleChildren() {
        // True only with three or more open children.
        return activeChildren().length > 2;
    }

    final QueueItem acquireTask() {
        QueueItem r = createTask();
        bindTask(r);
        return r;
    }

    private void bindTask(QueueItem item_) {
        // An item may be bound once, and only while unmarked and with a zero count.
        Preconditions.checkArgument(item_.owner16 == null);
        Preconditions.checkArgument(!item_.cancelled && item_.count == 0);

        item_.owner16 = this;
        int b_ = nextOrdinal++;
        item_.priority = b_;
        item_.limit = 0;
    }

    private boolean fetchCurrent() {
        if (current != null) return true;
        if (pending.isEmpty()) return false;
        // Holds the last item of DEFAULT_ORDER in current; a held item passes from child to child
        // until one accepts it or releaseCurrent returns it.
        current = (QueueItem) pending.last();
        pending.removeKey(current);
        current.cancelled = false;
        return true;
    }

    final void notifyReady(QueueItem item_, int index_) {
        // Marks done on every call; only the first call per item, guarded by pendingFlag, reports
        // deadline, index and time since construction to the controller.
        item_.done = true;

        if (!item_.pendingFlag) {
            item_.pendingFlag = true;
            if (controller != null) {
                controller.adjust(item_.deadline, index_,
                        (int) timer.nowMillis() - startTime);
            }

        }
    }

    protected void onIdle() {}

    public final void pump() {
        if (!isActive()) return;

        // A call made while a pass is running is logged and dropped rather than nested.
        if (feedingController) {
            Log2.log((Object) (this + "{%]Rr0"), 15, name);
            return;
        }

        boolean again_;
        do {
            inUse = false;
            dispatch();
            // Read before drainPending nulls the set; deferred changes may have created work, so
            // another pass runs.
            again_ = pendingRemovals != null;
            drainPending();
        } while (again_ && isActive());
    }

    private void dispatch() {
        boolean treeFree = true;
        // Set before the early returns too, so dispatch must be followed by drainPending to clear
        // it, as pump does.
        feedingController = true;
        // Assumes every child is open; the loop takes two off for each that is not. With 3
        // children and one closed it ends at 6.
        freeChildren = children.length * 2 + 2;

        if (!isActive()) return;

        // Skips the pass unless the task is in progress and there is a flagged change or work in
        // pending.
        if (!isInProgress() || !pendingChanges && pending.isEmpty()) return;

        pendingChanges = false;

        WindowedSender[] file3 = children;

        Preconditions.checkArgument(current == null);

        for (int index_ = 0; index_ < file3.length; index_++) {
            
            WindowedSender child_ = file3[index_];

            child_.updateWindow();

            // Stale children are skipped and not counted as closed.
            if (child_.abandonIfStale()) continue;

            // Offer the best pending item directly to a child with a large backlog.
            if (child_.timeoutBudget > file3.length * 2 && !inUse && fetchCurrent() && child_.canAccept(current)) {
                // The budget threshold scales with the child count: with 4 children a budget above
                // 8 qualifies.
                attach(current, child_, "{%]ZXk", null);
                current = null;
                // Attaching can end the scheduler; nothing more is touched then.
                if (hasEnded()) return;
            }
            
            if (!child_.isOpen()) {
                freeChildren -= 2;
            }
        }

        releaseCurrent();

        // The strategy gets the snapshot taken before the loop, so children added meanwhile wait
        // for the next pass.
        boolean accepted_ = strategy.accept(this, file3, inUse);

        if (inUse || !isActive()) return; // Canceled during strategy

        // With items still waiting, a wakeup is scheduled and tryDispatch gets true; with pending
        // empty it gets the strategy's result.
        if (!pending.isEmpty()) scheduleWakeup(file3);
        else treeFree = accepted_;

        // When the subclass does not dispatch, the stalled-child deadline is checked.
        if (!tryDispatch(treeFree)) {
            checkDeadline();
            return;
        }

    }
    

    protected abstract boolean tryDispatch(boolean free_);

    private void checkDeadline() {
        // Fires at most once per 24 seconds. Any child not open aborts the report, though the
        // deadline has already moved. Otherwise the child with the largest pacer time for capacity
        // goes to onChildError: times 300 and 900 pick the second, and if none is above zero it
        // gets null.
        if (timer.nowMillis() >= deadline) {
            deadline = timer.nowMillis() + 24000L;
            int benefit_ = 0;
            WindowedSender poorest_ = null;

            for (int i_ = 0; i_ < children.length; i_++) {
                WindowedSender sender_ = children[i_];
                if (!sender_.isOpen()) return;
                int ux_ = sender_.pacer.toTime(capacity);
                if (ux_ > benefit_) {
                    benefit_ = ux_;
                    poorest_ = sender_;
                }
            }
            onChildError(poorest_);
        }
    }

    /**
     * The default only logs; overrides must accept a null child.
     */
    protected void onChildError(WindowedSender child_) {
        Log2.log((Object) ("{%]Xlf" + child_), 100, name);
    }

    private void scheduleWakeup(WindowedSender[] file3_) {
        // Schedules readyCallback after the smallest positive budget: budgets 0, 250 and 40 give
        // 40. 3600000 marks no candidate, so a budget exactly that, or none above zero, schedules
        // nothing; needsUpdate is not set here.
        if (!needsUpdate) {
            int min_ = 3600000;
            for (int i_ = 0; i_ < file3_.length; i_++) {
                int timeoutLeft_ = file3_[i_].timeoutBudget;
                if (timeoutLeft_ > 0) min_ = Math.min(timeoutLeft_, min_);
            }
            if (min_ != 3600000) {
                timer.schedule((long) min_, readyCallback);
            }
        }
    }

    private void releaseCurrent() {
        // Returns a held but unplaced item to pending with its marker set.
        if (current != null) {
            pending.add(current);
            current.cancelled = true;
            current = null;
        }
    }

    final void requeue(QueueItem item_) {
        // Only marked items are taken out; during a pass the removal is deferred.
        if (!item_.cancelled) return;

        if (feedingController) enqueuePending(item_);
        else {
            pending.removeKey(item_);
            item_.cancelled = false;
        }
    }

    private void retire(String reason_, QueueItem item_) {
        // Released before being marked. Outside a pass a tick is requested only when the item
        // becomes pending's first key.
        item_.onRelease();

        Preconditions.checkArgument(!item_.cancelled);

        item_.cancelled = true;
        if (feedingController) enqueuePending(item_);
        else {

            pending.add(item_);
            boolean p = item_ == pending.firstKey();

            if (p) requestTick();
        }
    }

    final void attach(QueueItem item_, WindowedSender child_, String reason_, ListIteratorView i_) {
        if (hasEnded()) return;
        // A marked item leaves pending, through the caller's iterator when given, which must be
        // positioned on that item.
        if (item_.cancelled) {
            if (i_ != null) {
                Preconditions.checkArgument(item_ == i_.current());
                i_.remove();
            } else {
                pending.removeKey(item_);
            }
        }
        // The first assignment stamps the deadline as milliseconds since construction.
        if (item_.count == 0) item_.deadline = (int) timer.nowMillis() - startTime;
        // A done item is not sent; it is deferred so drainPending removes and resets it.
        if (item_.done) {
            enqueuePending(item_);
            item_.cancelled = true;
        } else {
            item_.cancelled = false;
            // For a child not already sending, a companion task is created: a finished one is
            // attached to the same child first, recursively, otherwise it is retired to pending.
            if (!child_.sending && !item_.isDone()) {
                QueueItem op_ = createTask();
                bindTask(op_);
                if (op_.isDone()) {
                    attach(op_, child_, "{%]jNI", null);
                    if (hasEnded()) return;
                } else {
                    retire("{%]vpL", op_);
                }
            }
            child_.enqueue(item_, true);
            // A retryable item is deferred toward pending again after being enqueued, while the
            // scheduler is active.
            if (isActive() && item_.canRetry()) enqueuePending(item_);
        }
    }

    final void cancel(QueueItem item_) {
        item_.reset();
        requestTick();
    }

    public final WindowedSender[] activeChildren() {
        // When every child is open, the children array itself is shared. Otherwise open children
        // fill a new array from the end, reversing order: [A open, B closed, C open] gives [C, A].
        if (activeChildren == null) {
            int count_ = 0;
            for (WindowedSender b_ : children)
                count_ += b_.isOpen() ? 1 : 0;

            if (count_ == children.length) activeChildren = children;
            else {
                activeChildren = new WindowedSender[count_];
                for (WindowedSender sender_ : children) {
                    if (sender_.isOpen()) activeChildren[--count_] = sender_;
                }
            }
        }
        return activeChildren;
    }

    public final void requestTick() {
        // Only while active and in progress; the flag stops repeat submissions.
        if (isActive() && isInProgress() && !needsUpdate) {
            timer.submit(readyCallback);
            needsUpdate = true;
        }
    }

    public void dump(TextAppender log3) {
        for (int i_ = 0; i_ < children.length; i_++) {
            WindowedSender child_ = children[i_];
            log3.appendOrNull("\n\t").appendOrNull(child_.getLabel());
            log3.appendOrNull(" - ").appendObject(child_);
        }
    }

    private void resetDeadline() {
        // Two minutes ahead, plus 2345 ms when tracing.
        deadline = timer.nowMillis() + 120000L;
        if (tracing) deadline += 2345L;
    }

    @Override
    protected void onInit() {}

    @Override
    protected void onStart() {
        // Drops any queued tick and removes deferred items from pending, then clears the marker
        // and resets each remaining item before emptying the set.
        timer.cancel(readyCallback);
        needsUpdate = false;
        if (pendingRemovals != null) pending.removeAll(pendingRemovals);
        pendingRemovals = null;

        CollectionCursor i_ = pending.iterator3();
        while (i_.hasNext()) {
            QueueItem item_ = (QueueItem) i_.next();
            item_.cancelled = false;
            item_.reset();
        }
        pending.clear();

        super.onStart();
    }

    protected void onStart3() {}

    protected void onClose() {}

    protected void removeChild(WindowedSender child_) {
        activeChildren = null;
        for (int i_ = 0; i_ < children.length; i_++) {
            // Children are matched by identity.
            if (children[i_] != child_) continue;
            WindowedSender[] file = new WindowedSender[children.length - 1];
            System.arraycopy(children, 0, file, 0, i_);
            System.arraycopy(children, i_ + 1, file, i_, children.length - 1 - i_);
            children = file;
            // The context is told after the array shrinks, and the deadline restarts at two
            // minutes.
            child_.context.onRemove(child_);
            resetDeadline();
            return;
        }
        // A missing child is tolerated only in state 40125; otherwise the state check fails naming
        // the child.
        if (child_.getStateCode() != 40125) {
            Preconditions.checkStateMessage(false, "{%]eca" + child_);
        }
    }

    protected final int childCount() {
        return children.length;
    }

    @Override
    public final void begin() {
        onIdle();
        setTimeout(1073741824L, createTaskFor(40043));
        requestTick();
    }

    protected abstract QueueItem createTask();

    /**
     * Items the distribution strategy routed, counted per sender offered.
     */
    int routedCount;

    /**
     * A scheduler takes new children only while it runs.
     */
    final boolean hasCapacity() {
        return isActive();
    }

    /**
     * Gives back an item a sender took but cannot send now; it returns to pending.
     */
    final void retract(QueueItem item_) {
        // A done item is only flagged timedOut rather than returned to pending; see
        // deferUntilReady.
        deferUntilReady(item_);
    }

    /**
     * Sets or clears the flag that stops requestTick from resubmitting readyCallback.
     */
    static void setScheduledFlag(TaskScheduler scheduler, boolean scheduled) {
        scheduler.needsUpdate = scheduled;
    }

    static void dispatchOf(TaskScheduler scheduler) {
        // Runs a pass without drainPending, leaving feedingController set until drainPendingOf is
        // called.
        scheduler.dispatch();
    }

    static void drainPendingOf(TaskScheduler scheduler) {
        scheduler.drainPending();
    }

}
