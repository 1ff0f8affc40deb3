package prirono;

/**
 * Base of the named entries kept by schedulers and senders.
 */
public class Entry
{
}
