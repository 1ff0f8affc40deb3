package prirono;

public class NextStepTask implements Runnable {

    /**
     * Clears owner.owner on both paths, before the frame is handed to the next listener or
     * finished. With no listener left, the frame is finished.
     */
    public void run() {
        Listener listener = owner.owner.getKeyStore();
        if (listener == null) {
            if (owner.handle.getConnectionContext().owner.config.logEnabled) {
                Log2.log("{%]AsH" + owner.toString() + "{%]YVa" + owner.owner.getRouteInfo() + "{%]V7O", null, 15, "{%]ZSx");
            }
            owner.owner = null;
            owner.recycle();
        } else {
            owner.owner = null;
            listener.handle(owner);
        }
    }

    public String toString() {
        return "{%]Y3X" + owner.owner + "{%]ZAR";
    }

    final PooledFrame owner;

    NextStepTask(PooledFrame owner) {
        this.owner = owner;
    }
}
