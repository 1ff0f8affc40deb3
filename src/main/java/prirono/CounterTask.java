package prirono;

/**
 * Decrements the pending count of a {@link MultiStreamConnection} and proceeds
 * when it reaches zero or the connection allows it.
 */
public class CounterTask implements Runnable {
    final MultiStreamConnection owner;

    @Override
    public void run() {
        // Decrements the pending count. The connection moves to 40001 when the count reaches zero,
        // or earlier when canProceed allows it. The warning log shows the count that remains.
        int newState = MultiStreamConnection.getState(owner) - 1;
        MultiStreamConnection.setState(owner, newState);
        if (newState == 0) {
            MultiStreamConnection.proceedTo(owner, 40001);
        } else {
            if (HttpConnector.isWarned())
                Log2.log((Object) ("{%]BmH" + MultiStreamConnection.getState(owner)
                                + "{%]eTf"), 15, "{%]K9C");
            if (MultiStreamConnection.canProceed(owner))
                MultiStreamConnection.proceedTo(owner, 40001);
        }
    }

    CounterTask(MultiStreamConnection z1) {
        owner = z1;
    }
}
