/*
 * Waits out the connector's poll delay: while it is positive the runner reschedules itself by that
 * amount, otherwise it opens the connection.
 */
package prirono;

public class RetryRunner implements Runnable {
    final RetryingConnector owner;

    RetryRunner(RetryingConnector connector) {
        this.owner = connector;
    }

    @Override
    public void run() {
        int count = RetryingConnector.pollDelayOf(this.owner);
        if (count > 0) {
            RetryingConnector.scheduleOn(this.owner, count, this);
        } else {
            RetryingConnector.openConnection(this.owner);
        }
    }
}
