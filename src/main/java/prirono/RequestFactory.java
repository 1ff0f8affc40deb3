/*
 * Builds a TimestampedEntry for the given address provider.
 */
package prirono;

public interface RequestFactory
{
    TimestampedEntry create(AddressProvider addressProvider);
}
