package prirono;

/**
 * Delayed task that drains its buffered stream as long as the drain call returns true.
 */
public class ConditionWaiter extends DelayedTask {
    final BufferedStream2 owner13;

    ConditionWaiter(final BufferedStream2 of2, final TaskQueue3 object2) {
        super(object2);
        owner13 = of2;
    }

    @Override
    public void execute() {
        while (owner13.drainWhile(owner13.closeWhenEmpty || !BufferedStream2.sinkOf(owner13).isEmpty(),
                               BufferedStream2.sourceOf(owner13) != null && BufferedStream2.sourceOf(owner13).length() < owner13.bufferLimit));
    }
}
