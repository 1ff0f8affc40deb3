/*
 * Extends TaskQueue3 with a current time and a way to schedule a Runnable.
 */
package prirono;

public interface Scheduler extends TaskQueue3 {

    public long now();

    void schedule(Runnable r);
}
