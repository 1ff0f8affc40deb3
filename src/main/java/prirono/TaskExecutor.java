package prirono;

public interface TaskExecutor {
    void submit(Runnable task);
}
