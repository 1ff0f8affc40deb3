package prirono;

import prirono.util.DurationFormat;

/**
 * Periodic step of a {@link PlanRunner}: updates its current plan and
 * schedules the next step.
 */
public class PlanStepTask implements Runnable {
    final PlanRunner owner;

    @Override
    public void run() {
        // Branches on the source state. An empty source resets the buffer and releases any current
        // plan. A paused source drains a non-zero buffer. Otherwise the buffer is activated and a
        // plan is fetched only if none is held.
        owner.tick();
        if (PlanRunner.getSource(owner).isEmpty()) {
            PlanRunner.getBuffer(owner).reset();
            if (PlanRunner.getCurrent(owner) != null) {
                PlanRunner.getCurrent(owner).close();
                PlanRunner.setCurrent(owner, (StatusListener2) null);
            }
        } else if (PlanRunner.getSource(owner).isPaused()) {
            if (PlanRunner.getBuffer(owner).getState() != 0) {
                PlanRunner.getBuffer(owner).reset();
            }
        } else {
            PlanRunner.getBuffer(owner).start();
            if (PlanRunner.getCurrent(owner) == null) {
                PlanRunner.setCurrent(owner, PlanRunner.getMonitor(owner).nextPlan(owner.timer,
                        PlanRunner.getPriority(owner), PlanRunner.getName(owner)));
                PlanRunner.applyPlanOf(owner, PlanRunner.getCurrent(owner));
            }
        }

        long nextTimes = PlanRunner.getBuffer(owner).remainingTime();
        // Long.MAX_VALUE means no delay is due. In that case the poll task is submitted only when
        // cancelScheduled returns true; otherwise it is scheduled at nextTimes.
        if (nextTimes == Long.MAX_VALUE) {
            if (PlanRunner.cancelScheduled(owner, PlanRunner.getPollTask(owner))) {
                Log2.log((Object) (PlanRunner.getName(owner) + "{%]iMX"), 15, "{%]eBa");
                PlanRunner.postLater(owner, PlanRunner.getPollTask(owner));
            }
        } else {
            long now = owner.timer.nowMillis();
            // The wait is logged only at buffer level 2 and only when it lies in the future.
            if (PlanRunner.getBuffer(owner).getState() == 2 && nextTimes > now) {
                Log2.log((Object) (PlanRunner.getName(owner) + "{%]7HO"
                                + DurationFormat.detailedString(nextTimes - now)
                                + "{%]Jlu"), 15, "{%]eBa");
            }
            PlanRunner.scheduleAt(owner, nextTimes, 0, PlanRunner.getPollTask(owner));
        }
    }

    PlanStepTask(PlanRunner bv) {
        owner = bv;
    }
}
