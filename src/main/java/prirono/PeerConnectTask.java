package prirono;

/**
 * Runs when a model's connector finishes: the model may start another connector, and the outcome
 * goes to one waiting opener, the same as for a connector that was done on creation.
 */
public class PeerConnectTask implements Runnable {
    final PeerModel model;
    private final CompositeListener connector;

    @Override
    public void run() {
        this.model.connecting = false;
        PeerModel.reportFailure(this.model, this.connector, "peerconnector");
    }

    PeerConnectTask(PeerModel model, CompositeListener connector) {
        this.model = model;
        this.connector = connector;
    }
}
