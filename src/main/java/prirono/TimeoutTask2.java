package prirono;

public class TimeoutTask2 implements Runnable {
    final CallbackHolder owner;

    @Override
    public void run() {
        // Re-arms the pending task 180000 ms ahead before calling onReady. Running is set only for
        // the length of that call.
        if (!CallbackHolder.getTarget(owner).isInProgress()) {
            CallbackHolder.getTarget(owner).getScheduler().schedule(180000L, CallbackHolder.getPending(owner));
            CallbackHolder.setRunning(owner, CallbackHolder.getTarget(owner).getScheduler().getCurrentTask());
            CallbackHolder.getCallback(owner).run();
            CallbackHolder.setRunning(owner, null);
        }
    }

    TimeoutTask2(CallbackHolder holder) {
        this.owner = holder;
    }
}
