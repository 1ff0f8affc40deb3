package prirono;

import prirono.collections.util.ObjectSet;

/**
 * The live subscriptions of a client, and the reference tree their sessions share.
 */
public final class ListenerRegistry {

    final ReferenceTree cache = new ReferenceTree();
    private final ObjectSet subscriptions = new ObjectSet();

    /**
     * A subscription adds itself when it is built.
     */
    void add(final RegistrySubscription subscription) {
        synchronized (this.subscriptions) {
            this.subscriptions.add(subscription);
        }
    }

    /**
     * A subscription removes itself on its first status.
     */
    void remove(final RegistrySubscription subscription) {
        synchronized (this.subscriptions) {
            this.subscriptions.removeKey(subscription);
        }
    }
}
