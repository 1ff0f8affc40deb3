package prirono.util;

import prirono.DeferredTaskQueue;
import prirono.Log2;
import prirono.Program;

/**
 * Watches a process and schedules the tasks that handle it.
 */
public final class ProcessMonitor extends DeferredTaskQueue {
    private final Runnable killTask = new StopTask(this);
    private final Runnable checkTask = new DestroyTask(this);
    private final Runnable retryTask = new RetryTask(this);
    private final Runnable terminateTask = new TerminateTask(this);
    private final Process process;
    private final long timeout;
    private final int killDelay;
    private boolean terminated = false;

    /**
     * Starts an entity responsible for monitoring
     * a process.
     *
     * @param program The program instance.
     * @param process the process to monitor.
     * @param timeout timeout value used by the tasks.
     * @param killDelay milliseconds from destroy to the kill task.
     */
    public ProcessMonitor(Program program, Process process, long timeout, int killDelay) {
        super(program);
        Log2.log((Object)("{%]PJV"+process), 15, "{%]yqU");
        this.process = process;
        this.timeout = timeout;
        this.killDelay = killDelay;
        // This enter is matched by exactly one checkIn in terminate.
        enter(this);
        enqueue(retryTask);
        // terminateTask is passed to Runnables.runWatched together with the process.
        Runnables.runWatched(process, program.scheduled(terminateTask));
    }

    static Process getProcess(final ProcessMonitor monitor) { return monitor.process; }

    static long getTimeout(final ProcessMonitor monitor) { return monitor.timeout; }

    static int getKillDelay(final ProcessMonitor monitor) { return monitor.killDelay; }

    static Runnable getKillTask(final ProcessMonitor monitor) { return monitor.killTask; }

    static Runnable getCheckTask(final ProcessMonitor monitor) { return monitor.checkTask; }

    static boolean isTerminated(final ProcessMonitor monitor) { return monitor.terminated; }

    /**
     * Moves the monitor to the given state code.
     */
    static boolean applyStateOf(final ProcessMonitor monitor, final int code) { return monitor.applyState(code); }

    /**
     * Cancels the pending tasks and checks this entity in, once.
     */
    void terminate() {
        // Guarded so that repeated calls cancel the tasks and check in only once.
        if (!terminated) {
            terminated = true;
            timer.cancel(checkTask);
            timer.cancel(killTask);
            checkIn(this);
        }
    }
}
