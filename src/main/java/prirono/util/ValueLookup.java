/*
 * Turns a piece of text into a value, reporting unusable text as LocatedException.
 */
package prirono.util;

public interface ValueLookup {
    Object lookup(String text) throws LocatedException;
}
