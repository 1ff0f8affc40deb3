package prirono;

import prirono.collections.util.LinkedEntryList;
import prirono.util.TextBuffer;

/**
 * Launches up to count slots per round, keeping at most concurrency active and at most maxAttempts
 * launches per round.
 */
public abstract class SlotScheduler extends SequentialTaskRunner
{
  public int maxAttempts = 2147483647;
  public int concurrency = 1;
  public int retryDelay = 1000;
  public int timeout = 7000;
  private int activeCount;
  private int state;
  private int count;
  private int nextIndex;
  private int remaining;
  private long deadline;
  private int[] results;
  private PooledTask[] slots;
  private final LinkedEntryList pending2 = new LinkedEntryList();
  private final Runnable runner = new SlotPumpTask(this);
  protected final String tag;
  private AbstractTransport worker;

  public Position level = Position.NONE;

  public SlotScheduler(Program p, String pp)
  {
    super(p);
    this.tag = pp;
  }

  /**
   * Must run before the first pump; sizes results and slots and starts the first round.
   */
  protected final void initialize(int n) {
    this.count = n;
    this.results = new int[n];
    this.slots = new PooledTask[n];
    this.worker = new ReplyFlowTask(this, this.timer, this.level, this, this.tag);
    attach((StatusListener2) this.worker);
    this.worker.start();
    finishRound();
  }

  @Override
  protected abstract void begin();

  protected abstract PooledTask createSlot(int index);

  protected final PooledTask newSlot(int n)
  {
    return new PooledTask(this.timer, n, null);
  }

  protected abstract String describeSlot(int index);

  @Override
  protected final void onStart()
  {
    this.timer.cancel(this.runner);
    // Long.MAX_VALUE evicts every slot; pending tasks are then handed back to this task.
    pruneSlots(9223372036854775807L, null);
    while (!this.pending2.isEmpty()) {
      PooledTask p = (PooledTask)this.pending2.removeFirst();
      if (p.isFinished())
        continue;
      // Pending tasks must be owned by this; ownership is cleared before attachTo.
      Preconditions.checkState(PooledTask.poolOf(p) == this);
      PooledTask.setPool(p, null);
      p.attachTo(this);
    }
    super.onStart();
  }

  private void finishRound()
  {
    // Counts 40027 results for the log, clears all results and resets state to 40029, whose delay
    // is 0.
    int err = 0;
    for (int i = 0; i < this.count; i++) {
      if (this.results[i] == 40027)
        err++;
      this.results[i] = 0;
    }
    this.state = 40029;
    if (err != 0)
      Log2.log("{%]5rV" + this + "\n" + err + "{%]zXA", 15, this.tag);
    // Evicts slots whose task no longer matches the current proxy config.
    pruneSlots(0L, this.timer.getConnectionContext().getProxyConfig());
    // With the default maxAttempts and count 3, the round allows 3 launches.
    this.remaining = Math.min(this.maxAttempts, this.count);
    pump();
  }

  private void pump()
  {
    // Acts only while isInProgress() is true; launching can change that, so the loop re-checks after
    // each slot.
    if (!isInProgress())
      return;
    long now = this.timer.nowMillis();

    // deadline is rebuilt by pruneSlots as the latest endOffset of kept slots; with none kept, now
    // >= 0 lets launching go on.
    this.deadline = 0L;
    pruneSlots(now, null);
    while ((this.remaining > 0) && ((this.activeCount < this.concurrency) || (now >= this.deadline)))
    {
      // The index advances only on a counted launch, wraps at count, and returns to 0 when the
      // round is spent.
      if (launchSlot(this.nextIndex)) {
        this.nextIndex += 1;
        if (this.nextIndex >= this.count)
          this.nextIndex = 0;
        this.remaining -= 1;
        if (this.remaining <= 0)
          this.nextIndex = 0;
      }
      if (isInProgress()) {
        continue;
      }
      return;
    }

    // Waits until the deadline while attempts remain, else until the latest startOffset of active
    // slots; with nothing active the round is logged and the worker finished.
    if (this.remaining > 0) {
      this.timer.scheduleAt(this.deadline, 100, this.runner);
    }
    else if (this.activeCount != 0) {
      long best = 0L;

      PooledTask[] slots = this.slots;
      for (PooledTask p : slots) {
        if (p == null)
          continue;
        best = Math.max(best, p.startOffset);
      }
      this.timer.scheduleAt(best, 100, this.runner);
    }
    else {
      dumpState();
      this.timer.cancel(this.runner);
      this.worker.close();
    }
  }

  private boolean launchSlot(int n) {
    // An occupied slot counts as launched.
    if (this.slots[n] != null)
      return true;
    PooledTask t = createSlot(n);
    Preconditions.checkState(PooledTask.poolOf(t) == null);
    Preconditions.checkState(t.timer == this.timer);
    boolean throttle;
    // A first launch records the config and starts the task; later ones throttle once startOffset
    // has passed, or if launched before the worker's route timestamp and no longer matching the
    // config.
    if (PooledTask.lastLaunch(t) == null) {
      PooledTask.setLaunchRecord(t, this.timer.getConnectionContext().getProxyConfig());
      t.start();
      throttle = false;
    }
    else {
      throttle = t.startOffset <= this.timer.nowMillis();
      if (!throttle && PooledTask.lastLaunch(t).timestamp < this.worker.getRouteInfo().timestamp)
        if (!t.matches(this.timer.getConnectionContext().getProxyConfig()))
          throttle = true;
    }
    PooledTask.setPoolIndex(t, n);
    // A finished task is recorded at once and counts as a launch.
    if (t.isFinished()) {
      recordResult(t);
      return true;
    }
    if (isInProgress())
      PooledTask.setPool(t, this);
    else {
      t.attachTo(this);
      // While not closed the task is attached to this and the launch does not count.
      return false;
    }
    this.results[n] = t.getStateCode();
    if (throttle) {
      this.pending2.add(t);
      return false;
    }

    this.activeCount += 1;
    this.slots[n] = t;
    // Every active slot pushes the deadline to at least its endOffset.
    this.deadline = Math.max(this.deadline, t.endOffset); return true;
  }

  private void pruneSlots(long time, ProxyConfig config)
  {
    for (int i = 0; i < this.count; i++) {
      PooledTask p = this.slots[i];
      if (p == null)
        continue;
      // With a config, slots not matching it are evicted; otherwise those whose startOffset is at
      // or before time.
      boolean evict = config != null ? !p.matches(config) : p.startOffset <= time;
      if (!evict) {
        this.deadline = Math.max(this.deadline, p.endOffset);
      }
      else {
        this.slots[i] = null;
        this.activeCount -= 1;
        this.pending2.add(p);
      }
    }
  }

  private void recordResult(PooledTask task) {
    int code = task.getStateCode();
    this.results[PooledTask.poolIndexOf(task)] = code;
    // 40001 lowers concurrency, never below 1; other codes replace state only with a longer delay.
    if (code == 40001) {
      if (this.concurrency > 1)
        this.concurrency -= 1;
    }
    else if (delayForCode(code) > delayForCode(this.state)) {
      this.state = code;
    }
  }

  private static int delayForCode(int code) {
    // Unlisted codes give 500; 40104 (800) replaces 40027 (100) but not the reverse.
    int r = 500;
    switch (code) {
    case 40029:
      r = 0;
      break;
    case 40104:
      r = 800;
      break;
    case 40108:
      r = 1000;
      break;
    case 40027:
      r = 100;
    }
    return r;
  }

  private void dumpState() {
    TextBuffer out = new TextBuffer();
    out.appendObject(this).appendOrNull("{%]tvy");
    // Only slots with a non-zero result are listed.
    for (int i = 0; i < this.count; i++)
      if (this.results[i] != 0) {
        out.appendOrNull("\n  ").appendOrNull(describeSlot(i));
        out.appendOrNull(": ").appendOrNull(StatusCodes.describe(this.results[i]));
      }
    Log2.log(out.toString(), 12, this.tag);
  }

  @Override
  public abstract String toString();

  static void handleSlotDone(SlotScheduler d, PooledTask p)
  {
    d.recordResult(p);
  }

  static void finishRoundOf(SlotScheduler d)
  {
    d.finishRound();
  }

  static Runnable getPumpTask(SlotScheduler d)
  {
    return d.runner;
  }

  static LinkedEntryList getPending(SlotScheduler d)
  {
    return d.pending2;
  }

  static PooledTask[] getSlots(SlotScheduler scheduler)
  {
    return scheduler.slots;
  }

  static void pumpOf(SlotScheduler scheduler) {
    scheduler.pump();
  }

  static int getState(SlotScheduler scheduler) {
    return scheduler.state;
  }

  static int getActive(SlotScheduler scheduler) {
    return scheduler.activeCount;
  }

  static boolean applyStateOf(SlotScheduler scheduler, int index) {
    return scheduler.applyState(index);
  }

  static void setActive(SlotScheduler scheduler, int n) {
    scheduler.activeCount = n;
  }
}
