package prirono;

/**
 * Marks a source of the client's problem reports.
 */
public interface ErrorSource
{
}
