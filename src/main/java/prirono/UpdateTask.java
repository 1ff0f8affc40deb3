/*
 * Runs by calling getSessionId on its target connection, ignoring the result.
 */
package prirono;

public class UpdateTask implements Runnable {

    public void run() {
        target.getSessionId();
    }

    UpdateTask(MultiStreamConnection target_) {
        target = target_;
    }

    final MultiStreamConnection target;

}
