package prirono;

/**
 * When run, dispatches the owner's current state through Dispatcher.
 */
public class ProxyStateDoneTask implements Runnable {

    final OwnerStarter owner;

    ProxyStateDoneTask(OwnerStarter result) {
        owner = result;
    }

    @Override
    public void run() {
        HttpConnector.dispatch(OwnerStarter.getOwner(owner), (StateReader) HttpConnector.stateOf(OwnerStarter.getOwner(owner)));
    }
}
