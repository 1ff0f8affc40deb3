package prirono;

/**
 * Deferred re-check of one keyed config entry. It does nothing once the owner has failed.
 */
public class ConfigEntryStoreTask implements Runnable {
    final ConfigLoader owner;

    private final String key;
    private final TimedNode expected;
    private final int errorCode;

    @Override
    public void run() {
        if (!this.owner.hasEnded()) {
            TimedNode current = (TimedNode) ConfigLoader.getMap(this.owner).remove(this.key);
            if (this.expected == null) {
                // With no expected node, status is reported only if the key is still absent and
                // the owner accepts the code. Code 40001 is reported as 40029.
                if (current == null && this.owner.acceptsCode(this.key, this.errorCode)) {
                    ConfigLoader.checkStatus(this.owner, this.errorCode == 40001 ? 40029 : this.errorCode);
                }
            } else {
                ConfigLoader.storeEntryFor(this.owner, this.key, this.expected, false);
                // Processing is triggered only when the key held no entry before the store.
                if (current == null) {
                    ConfigLoader.triggerProcessing(this.owner);
                } else if (this.owner.getStateCode() == 30001 && current.node != this.expected.node) {
                    this.owner.onLoaded(this.key, this.expected.node);
                }
            }

        }
    }

    ConfigEntryStoreTask(ConfigLoader owner, String key, TimedNode expected, int errorCode) {
        this.owner = owner;
        this.key = key;
        this.expected = expected;
        this.errorCode = errorCode;
    }
}
