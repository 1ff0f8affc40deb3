/*
 * A TaskQueue that also takes a Registry through handle.
 */
package prirono;

public interface CallbackHandler extends TaskQueue {
    public void handle(Registry registry);
}
