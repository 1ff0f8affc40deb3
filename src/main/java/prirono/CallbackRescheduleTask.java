package prirono;

public class CallbackRescheduleTask implements Runnable {

    @Override
    public void run() {
        // Nothing is rescheduled once the target is closed, which ends the chain of retries.
        if (!CallbackHolder.getTarget(owner).isInProgress()) {
            Log2.log("{%]0IF" + CallbackHolder.getTarget(owner), 15, "{%]E29");
            // Reschedule with 2 seconds on top of the timeout.
            CallbackHolder.getTarget(owner).getScheduler().schedule(CallbackHolder.getTimeout(owner) + 2000L, 0, CallbackHolder.getCallback(owner));
        }
    }

    CallbackRescheduleTask(final CallbackHolder freesoundChannel2) {
        this.owner = freesoundChannel2;
    }

    final CallbackHolder owner;
}
