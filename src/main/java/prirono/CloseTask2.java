package prirono;

public class CloseTask2 implements Runnable {
    final CallbackHolder owner;

    @Override
    public void run() {
        Log2.log((Object) ("{%]I+L" + CallbackHolder.getTarget(this.owner) + "{%]3aw"), 15, "{%]E29");
        // Logs, then finishes the target with 40132.
        CallbackHolder.getTarget(this.owner).reportError(40132);
    }

    CloseTask2(CallbackHolder owner) {
        this.owner = owner;
    }
}
