package prirono;

/**
 * Poll task of a {@link PlanRunner}: when the buffer's wait is over, the runner's periodic step
 * runs again.
 */
public class PlanPollTask implements Runnable {
    final PlanRunner owner;

    @Override
    public void run() {
        PlanRunner.getStartTask(owner).run();
    }

    PlanPollTask(PlanRunner runner) {
        owner = runner;
    }
}
