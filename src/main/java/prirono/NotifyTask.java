package prirono;

/**
 * Runnable that asks its pool to dispatch, saying whether more work is wanted.
 */
public class NotifyTask implements Runnable {
    final AbstractConnectionPool owner;

    NotifyTask(final AbstractConnectionPool owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.tryDispatch(AbstractConnectionPool.wantsMore(owner));
    }
}
