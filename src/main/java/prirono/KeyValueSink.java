/*
 * Receives one name with its joined value and may throw LocatedException.
 */
package prirono;

import prirono.util.LocatedException;

public interface KeyValueSink
{
    void put(String name, String joinedValue) throws LocatedException;
}
