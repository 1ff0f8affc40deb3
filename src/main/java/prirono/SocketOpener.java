/*
 * Unless isEof reports the stream finished, submits to its timer a runnable built from the
 * stream's socket under the name socket.
 */
package prirono;

public class SocketOpener implements Runnable {
    final HttpBodyStream owner;

    @Override
    public void run() {
        if (!HttpBodyStream.isEof(this.owner)) {
            this.owner.timer.submit(HttpBodyStream.createRunnable(this.owner, HttpBodyStream.getSocket(this.owner), "socket"));
        }
    }

    SocketOpener(HttpBodyStream stream) {
        this.owner = stream;
    }
}
