package prirono;

/**
 * An attribute that applies only to HTTP endpoint nodes, the only nodes that read it.
 */
public class InstanceFilter extends NodeAttribute {

    InstanceFilter(String name, int flags) {
        super(name, flags);
    }

    @Override
    public boolean appliesTo(ConfigNode o) {
        return o instanceof HttpEndpoint;
    }
}
