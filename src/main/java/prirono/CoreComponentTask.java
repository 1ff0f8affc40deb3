package prirono;

/**
 * Loads the core component into the owner's session and repeats while the
 * session is active.
 */
public class CoreComponentTask implements Runnable {

    final BoundSession owner;

    @Override
    public void run() {
        this.owner.loadComponent((ComponentHost) this.owner.session,
            "corecomp", (IpAddress) null);
        // Reschedules itself while the session is active, loading the component again on each run.
        if (this.owner.session.isActive()) {
            this.owner.session.schedule(this);
        }
    }

    CoreComponentTask(final BoundSession owner) {
        this.owner = owner;
    }
}
