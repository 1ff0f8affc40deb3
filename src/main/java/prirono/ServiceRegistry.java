package prirono;

import prirono.collections.util.ChainedHashMap2;

/**
 * The services of one scope, each registered under its name. A later registration under the same
 * name replaces the earlier one.
 */
public final class ServiceRegistry {

    private final ChainedHashMap2 services = new ChainedHashMap2();

    public void register(final String name, final Object service) {
        synchronized (services) {
            services.put(name, service);
        }
    }
}
