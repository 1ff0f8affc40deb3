/*
 * Interface with one accept method taking a scheduler, senders and a write flag.
 */
package prirono;

public interface RouteAcceptor {
    boolean accept(TaskScheduler worker, WindowedSender[] result, boolean write);
}
