/*
 * Periodic check that marks a managed component once its fail count plus queued packets reach
 * five, for example 3 plus 2, and fires the reporter; below that, afterRun calls handleFailure.
 */
package prirono;

public final class HealthCheckTask extends ScheduledAction {

  HealthCheckTask(final ManagedComponent u) { super(u, ManagedComponent.stateOf(u)); owner6 = u; }

  void beforeRun() {}

  void doRun()
  {
    ManagedComponent.stateOf(owner6).thresholdReached = ManagedComponent.stateOf(owner6).failCount + ManagedComponent.stateOf(owner6).queuedPackets.count() >= 5;
    if (ManagedComponent.stateOf(owner6).thresholdReached) ManagedComponent.stateOf(owner6).reporter.fire();
  }

  void afterRun() { if (!ManagedComponent.stateOf(owner6).thresholdReached) owner6.handleFailure(); }

  final ManagedComponent owner6;
}
