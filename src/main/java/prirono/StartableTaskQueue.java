package prirono;

/**
 * Adds an explicit start to Startable2 and TaskQueue3.
 */
public interface StartableTaskQueue extends Startable2, TaskQueue3 {

    void start();
}
