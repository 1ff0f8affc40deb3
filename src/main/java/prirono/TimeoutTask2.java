package prirono;

public class TimeoutTask2 implements Runnable {
    final CallbackHolder owner;

    @Override
    public void run() {
        // Re-arms the pending task 180000 ms ahead before calling onReady. Running is set only for
        // the length of that call.
        if (!CallbackHolder.getCurrent(owner).isClosed()) {
            CallbackHolder.getCurrent(owner).executor().schedule(180000L, CallbackHolder.getPending(owner));
            CallbackHolder.setRunning(owner, CallbackHolder.getCurrent(owner).executor().current());
            CallbackHolder.getOnReady(owner).run();
            CallbackHolder.setRunning(owner, null);
        }
    }

    TimeoutTask2(CallbackHolder holder) {
        this.owner = holder;
    }
}
