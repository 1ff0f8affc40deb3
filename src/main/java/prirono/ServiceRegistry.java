package prirono;

import prirono.collections.util.ObjectHashMap;

/**
 * The services of one scope, each registered under its name. A later registration under the same
 * name replaces the earlier one. The registry runs on the scope's background program, and hosts
 * that register end with it.
 */
public final class ServiceRegistry extends SequentialTaskRunner {

    ServiceRegistry(final Program program) {
        super(program);
    }

    private final ObjectHashMap services = new ObjectHashMap();

    public void register(final String name, final Object service) {
        synchronized (services) {
            services.put(name, service);
        }
    }
}
