package prirono;

/**
 * Runnable that hands a fixed key and payload back to the owner's dispatchIndexed when run.
 */
public class IndexedTask implements Runnable  {
    final TaskBase owner;
    private final int key;
    private final Object payload;


    @Override
    public void run() {
        this.owner.applyStateValue(this.key, this.payload);
    }


    IndexedTask(TaskBase owner, int key, Object payload) {
        this.owner = owner;
        this.key = key;
        this.payload = payload;
    }


    @Override
    public String toString() {
        return "{%]29Z" + this.payload + "{%]G2S" + this.owner;
    }
}
