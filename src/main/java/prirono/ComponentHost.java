package prirono;

/**
 * A session that named components are loaded into; CoreComponentTask keeps loading the core
 * component while the session is active.
 */
public interface ComponentHost {

    boolean isActive();

    void schedule(Runnable task);

    /**
     * Loads the named component, bound to the given address (null for any).
     */
    void load(String name, IpAddress address);
}
