package prirono;

/**
 * Creates the ServiceChannel that the given ScheduledTask will use.
 */
public interface SessionFactory3 {

    ServiceChannel create(final ScheduledTask service);
}
