package prirono;

/**
 * When run, dispatches the owner's current state through Dispatcher.
 */
public class DeliveryTask6 implements Runnable {

    final OwnerStarter owner;

    DeliveryTask6(OwnerStarter result) {
        owner = result;
    }

    @Override
    public void run() {
        HttpConnector.dispatch(OwnerStarter.getOwner(owner), (StateReader) HttpConnector.stateOf(OwnerStarter.getOwner(owner)));
    }
}
