package prirono;

import prirono.util.TimerState;

/**
 * Runs plans requested from the source, closing the active plan whenever a new one replaces it.
 */
public final class PlanRunner extends SequentialTaskRunner
{
  private StatusListener2 activePlan;
  private StatusListener2 nextPlan;
  private final Runnable startTask = new PlanStepTask(this);

  private final Runnable pollTask = new PlanPollTask(this);
  private final Runnable retryTask = new StatusLogTask(this);
  private KeepAliveManager monitor;
  private AbstractStream source;
  private TimerState buffer;
  private int priority;
  private String name;

  public PlanRunner(AbstractStream p, TimerState b, String n, int a)
  {
    super(p.getScheduler());
    this.buffer = b;
    this.source = p;
    this.priority = a;
    this.name = n;
    this.monitor = this.timer.getConnectionContext().getConnectionManager().getMainPipe();
    // startTask is both scheduled on the source's lockTask and posted at once.
    track(p.lockTask.addAndWrap(this.startTask));
    track(this.monitor.stats.schedule(this.timer.wrap(this.retryTask)));
    this.timer.submit(this.startTask);
  }

  private void attachPlan(Position location) {
    // The new plan is requested before the old one closes, so a throwing request leaves the active
    // plan in place.
    StatusListener2 nextPlan = this.source.request(location);
    if (this.activePlan != null)
      this.activePlan.close();
    this.activePlan = nextPlan;
    attach(nextPlan);
  }

  /**
   * Runs the given remover when this runner finishes, so a listener registered for it ends with
   * it.
   */
  private void track(Runnable remover) {
    submit(remover);
  }

  /**
   * Plans the monitor had handed out when its stats last changed.
   */
  private int plansOut;

  void setCurrent(int count) {
    this.plansOut = count;
  }

  /**
   * Start of a step: notes when the monitor handed out or took back plans since it last reported.
   */
  void tick() {
    if (this.monitor.count != this.plansOut) {
      Log2.log((Object) (this.name + ": " + this.monitor.count + " plans out, was " + this.plansOut), 15, "{%]eBa");
      this.plansOut = this.monitor.count;
    }
  }

  static AbstractStream getSource(PlanRunner d) {
    return d.source;
  }

  static void attachPlanOf(PlanRunner d, Position location) {
    d.attachPlan(location);
  }

  static boolean cancelScheduled(PlanRunner d, Runnable task) {
    return d.timer.cancel(task);
  }

  static String getName(PlanRunner d)
  {
    return d.name;
  }

  static Runnable getStartTask(PlanRunner d)
  {
    return d.startTask;
  }

  static Runnable getPollTask(PlanRunner d)
  {
    return d.pollTask;
  }

  /**
   * Attaches the plan without closing or replacing activePlan.
   */
  static boolean applyPlanOf(PlanRunner d, StatusListener2 plan)
  {
    return d.attach(plan);
  }

  static void setCurrent(PlanRunner d, StatusListener2 current)
  {
    // nextPlan is kept apart from activePlan; attachPlan never changes it.
    d.nextPlan = current;
  }

  static StatusListener2 getCurrent(PlanRunner d)
  {
    return d.nextPlan;
  }

  static int getPriority(PlanRunner d)
  {
    return d.priority;
  }

  static TimerState getBuffer(PlanRunner d)
  {
    return d.buffer;
  }

  static void postLater(PlanRunner d, Runnable task)
  {
    d.timer.enqueue(task);
  }

  static void scheduleAt(PlanRunner d, long time, int phase, Runnable task)
  {
    d.timer.scheduleAt(time, phase, task);
  }

  static KeepAliveManager getMonitor(PlanRunner d)
  {
    return d.monitor;
  }
}
