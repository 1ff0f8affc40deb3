package prirono;

/**
 * Posted status change of a {@link DirServerLookup}: the outcome becomes the lookup's value on
 * the program's own turn.
 */
public class DirLookupStatusTask implements Runnable {
    final DirServerLookup owner;
    private final Outcome status;

    @Override
    public void run() {
        DirServerLookup.setValueOf(owner, status);
    }

    DirLookupStatusTask(DirServerLookup owner, Outcome status) {
        this.owner = owner;
        this.status = status;
    }
}
