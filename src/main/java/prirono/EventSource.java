package prirono;

/**
 * Something that runs on a {@link Program}.
 */
public interface EventSource {
    /**
     * Gives access to the Program that schedules this source's work.
     */
    Program getScheduler();
}
