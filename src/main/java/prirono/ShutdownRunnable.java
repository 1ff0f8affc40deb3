/*
 * Delivers a shutdown reason to a Program. Without a startable it logs and closes the program
 * immediately. Otherwise it passes the reason, chained with the program, to the startable's
 * onStatus.
 */
package prirono;

public class ShutdownRunnable implements Runnable {
    final Program connection;
    private final Outcome reason;

    @Override
    public void run() {
        if (this.connection.startable == null) {
            Log2.log((Object) ("{%]MJt" + this.connection), 5, "{%]H5i");
            Program.invokeCloseImmediately(this.connection, (KeyedValue) this.reason);
        } else {
            this.connection.startable.onStatus(this.reason.chain(this.connection));
        }
    }

    ShutdownRunnable(Program connection2, Outcome reason2) {
        this.connection = connection2;
        this.reason = reason2;
    }
}
