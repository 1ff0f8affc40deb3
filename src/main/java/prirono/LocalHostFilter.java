package prirono;

public class LocalHostFilter
extends HostFilter {
    LocalHostFilter(String server, int port) {
        super(server, port);
    }

    /**
     * Applies only to local addresses and octogram hosts. Server and port go to HostFilter.
     */
    @Override
    public boolean appliesTo(Host host) {
        return host instanceof LocalAddress || host instanceof OctogramHost;
    }
}
