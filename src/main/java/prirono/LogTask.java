/*
 * Logs the connection together with its written and read byte counts when run.
 */
package prirono;

public class LogTask implements Runnable {

    @Override
    public void run() {
        Log2.log(this.owner + "{%]Oth" + HttpConnection.getBytesWritten(owner)
                + "{%]S0s" + HttpConnection.getBytesRead(owner),
                15, "{%]R0P");
    }

    LogTask(final HttpConnection httpClientConnection) {
        this.owner = httpClientConnection;
    }

    final HttpConnection owner;
}
