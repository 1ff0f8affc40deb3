package prirono;

/**
 * Creates the ServiceChannel that the given ScheduledTask will use.
 */
public interface ServiceChannelFactory {

    ServiceChannel create(final ScheduledTask service);
}
