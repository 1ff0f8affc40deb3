package prirono;

public final class HealthCheckTask extends ScheduledAction {

  HealthCheckTask(final ManagedComponent u) { super(u, u.state); owner6 = u; }

  void beforeRun() {}

  void doRun()
  {
    // The threshold is reached at five or more, for example three failures plus a timer count of
    // two.
    owner6.state.thresholdReached = owner6.state.failCount + owner6.state.timer.count() >= 5;
    if (owner6.state.thresholdReached) owner6.state.reporter.fire();
  }

  /**
   * Failure handling runs only when the threshold was not reached.
   */
  void afterRun() { if (!owner6.state.thresholdReached) owner6.handleFailure(); }

  final ManagedComponent owner6;
}
