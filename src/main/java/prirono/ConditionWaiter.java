package prirono;

/**
 * Delayed task that drains its buffered stream as long as the drain call returns true.
 */
public class ConditionWaiter extends DelayedTask {
    final BufferBackedStream owner13;

    ConditionWaiter(final BufferBackedStream of2, final TaskQueue3 object2) {
        super(object2);
        owner13 = of2;
    }

    @Override
    public void execute() {
        while (owner13.drainWhile(owner13.closeWhenEmpty || !BufferBackedStream.sinkOf(owner13).isEmpty(),
                               BufferBackedStream.sourceOf(owner13) != null && BufferBackedStream.sourceOf(owner13).length() < owner13.bufferLimit));
    }
}
