/*
 * Joins StatusListener2 and StartableTaskQueue into one type with no members of its own.
 */
package prirono;

public interface CompositeListener extends StatusListener2, StartableTaskQueue {}
