package prirono;

/**
 * Carries on a moved component on its new program: a new component is made there from the old
 * one's addresses and its released stream state, and handed to the listener.
 */
public class MovedComponentTask implements Runnable {

    final ManagedComponent owner;
    private final Program target;
    private final SessionListener listener;

    @Override
    public void run() {
        this.listener.onResult(new ManagedComponent(this.target,
            this.owner.getInbound(),
            this.owner.getOutbound(),
            ManagedComponent.stateOf(this.owner),
            null));
    }

    MovedComponentTask(final ManagedComponent owner, final Program target, final SessionListener listener) {
        this.owner = owner;
        this.target = target;
        this.listener = listener;
    }
}
