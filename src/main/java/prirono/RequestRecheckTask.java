package prirono;

public class RequestRecheckTask implements Runnable {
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

    RequestRecheckTask(CallbackHolder holder) {
        this.owner = holder;
    }
}
