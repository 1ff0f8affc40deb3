/*
 * Adds no methods to ObjectCollection; implementing types only carry it as a tag.
 */
package prirono.collections.util;

public interface ObjectSequence extends ObjectCollection { // marker interface.
}
