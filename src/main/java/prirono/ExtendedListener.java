/*
 * Declares an interface that adds nothing to PeerFilterListener.
 */
package prirono;

public interface ExtendedListener extends PeerFilterListener {
}
