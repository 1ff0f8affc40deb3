/*
 * A single-method check deciding a boolean relation between two HostPort2 keys.
 */
package prirono;

public interface PairComparator {
    boolean compare(HostPort2 key_, HostPort2 key2_);
}
