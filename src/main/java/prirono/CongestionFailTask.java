package prirono;

public class CongestionFailTask implements Runnable {
    final CallbackHolder owner;

    @Override
    public void run() {
        Log2.log((Object) ("{%]I+L" + CallbackHolder.getTarget(this.owner) + "{%]3aw"), 15, "{%]E29");
        // Logs, then finishes the target with 40132.
        CallbackHolder.getTarget(this.owner).reportError(40132);
    }

    CongestionFailTask(CallbackHolder owner) {
        this.owner = owner;
    }
}
