package prirono;

public class LocalHostFilter
extends NodeAttribute {
    LocalHostFilter(String server, int port) {
        super(server, port);
    }

    /**
     * Applies only to local addresses and octogram hosts. Server and port go to NodeAttribute.
     */
    @Override
    public boolean appliesTo(ConfigNode host) {
        return host instanceof TcpAddress || host instanceof UdpAddress;
    }
}
