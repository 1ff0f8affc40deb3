/*
 * A scheduled step on a ManagedComponent. doRun records a snapshot in its history and, when there
 * is no active task, marks it not running and releases its signal. afterRun then delivers to the
 * component's reader if doRun saw one, and otherwise completes the component.
 */
package prirono;

public final class ResumeHandler extends ScheduledAction {
    boolean hasPending;
    final ManagedComponent owner5;

    void doRun() {
        ManagedComponent.stateOf(owner5).history.record(owner5.snapshot());
        // Fixed at doRun time; afterRun reads the reader again when delivering.
        hasPending = ManagedComponent.stateOf(owner5).reader != null;
        if (owner5.activeTask == null) {
            ManagedComponent.stateOf(owner5).running = false;
            ManagedComponent.stateOf(owner5).signal.release();
        }
    }

    void afterRun() {
        if (hasPending)
            ManagedComponent.deliver(owner5, ManagedComponent.stateOf(owner5).reader);
        else
            owner5.complete();
    }

    ResumeHandler(ManagedComponent component) {
        super(component, ManagedComponent.stateOf(component));
        owner5 = component;
    }

    void beforeRun() {
    }

}
