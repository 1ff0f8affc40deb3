package prirono;

/**
 * Link from the tasks a TcpSelector hands out (RelayTask, SetSelectTargetTask) back to that selector.
 */
public class Relay {
    final TcpSelector owner;

    Relay(TcpSelector owner) {
        this.owner = owner;
    }

    static TcpSelector getOwner(Relay relay) {
        return relay.owner;
    }
}
