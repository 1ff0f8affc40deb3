/*
 * Read callback for an HttpBodyStream. While data is still wanted, it reads up to 32768 bytes and
 * schedules the updater. Once the stream has ended, reached EOF or become readable, it unregisters
 * itself from the socket.
 */
package prirono;

public class WriteReadyHandler implements Stoppable {
    final HttpBodyStream owner;

    public void onReadyToRead() {
        if (owner.hasEnded() || HttpBodyStream.isEof(owner)
                || HttpBodyStream.isReadable(owner)) {
            HttpBodyStream.getSocket(owner).clearReadHandler(this);
        } else {
            if (HttpBodyStream.readFrom(owner, 32768) > 0)
                HttpBodyStream.setReadable(owner, true);
            HttpBodyStream.getUpdater(owner).schedule();
        }
    }

    WriteReadyHandler(HttpBodyStream owner) {
        this.owner = owner;
    }

}
