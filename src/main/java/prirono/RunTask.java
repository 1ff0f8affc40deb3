/*
 * Deferred call that makes the SequentialTaskRunner run with the stored listener and completion
 * callback.
 */
package prirono;

public class RunTask implements Runnable {

    @Override
    public void run() {
        owner.runWith(target, onDone);
    }

    RunTask(final SequentialTaskRunner _owner, final CompositeListener _source, final Runnable _onDone) {
        owner = _owner;
        target = _source;
        onDone = _onDone;
    }

    final SequentialTaskRunner owner;

    private final CompositeListener target;

    private final Runnable onDone;

}
