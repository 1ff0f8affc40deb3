package prirono;

public class StatusLogTask2 implements Runnable {

    /**
     * Logs the owner's status text, and only while HttpConnector reports the warned state.
     */
    public void run() {
        if (HttpConnector.isWarned()) {
            Log2.log((Object) ("{%]X5o" + owner.getStatusText()), 15, "{%]bsd");
        }
    }

    final HttpConnector owner;

    StatusLogTask2(HttpConnector owner) {
        this.owner = owner;
    }
}
