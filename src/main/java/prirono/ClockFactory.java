package prirono;

/**
 * Something that creates the clocks and value slots of a session.
 */
public interface ClockFactory {
}
