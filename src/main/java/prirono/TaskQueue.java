package prirono;

/**
 * Runs tasks and exposes route info and an active flag.
 */
public interface TaskQueue extends StatusListener2 {
    void execute(Runnable task);

    ConfigNode getRouteInfo();

    boolean isActive();
}
