/*
 * Starts the SSL handshake on the target once it is no longer in progress; otherwise runs onDone
 * instead.
 */
package prirono;

public class WaitTask implements Runnable {

    @Override
    public void run() {
        if (!target.isInProgress()) {
            // In this case the target must also be a StateReader, or the cast fails.
            SslConnection.handshake(owner, (StateReader) target);
        } else {
            onDone.run();
        }
    }

    WaitTask(final SslConnection _owner, final SequentialTaskRunner _closeableConnection, final Runnable _onDone) {
        owner = _owner;
        target = _closeableConnection;
        onDone = _onDone;
    }

    final SslConnection owner;

    private final SequentialTaskRunner target;

    private final Runnable onDone;

}
