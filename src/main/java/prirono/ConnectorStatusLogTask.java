package prirono;

public class ConnectorStatusLogTask implements Runnable {

    /**
     * Logs the owner's status text, and only while HttpConnector reports the warned state.
     */
    public void run() {
        if (HttpConnector.isWarned()) {
            Log2.log((Object) ("{%]X5o" + owner.getStatusText()), 15, "{%]bsd");
        }
    }

    final HttpConnector owner;

    ConnectorStatusLogTask(HttpConnector owner) {
        this.owner = owner;
    }
}
