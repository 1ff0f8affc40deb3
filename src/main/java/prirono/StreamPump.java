/*
 * Drains an HttpBodyStream. While data or end of stream is pending it calls the listener, and
 * otherwise it reads up to 32768 bytes from the socket, looping until neither makes progress. If a
 * listener still waits and end of stream has not been reached, the socket read handler is set
 * again.
 */
package prirono;

/**
 * A task to read body stream data into an internal buffer until no more data is immediately available
 */
public class StreamPump extends DelayedTask {

  final HttpBodyStream owner;

  StreamPump(HttpBodyStream stream, TaskQueue3 queue) {
    super(queue);
    this.owner = stream;
  }

  @Override
  protected void execute() {
    do {
      if (HttpBodyStream.getListener(this.owner) != null && HttpBodyStream.isDataPending(this.owner)) {
        if (HttpBodyStream.tryDetachListener(this.owner)) {
          continue;
        }

      }

      // A read result of -1 is nonzero, so the loop runs once more and delivers end of stream to
      // the listener.
      if (!HttpBodyStream.isEof(this.owner) && HttpBodyStream.getListener(this.owner) != null && HttpBodyStream.readFrom(this.owner, 32768) != 0) {
        HttpBodyStream.setReadable(this.owner, true);
        continue;
      }

      break;
    } while (true);

    if (!(HttpBodyStream.isEof(this.owner) || HttpBodyStream.getListener(this.owner) == null || HttpBodyStream.getSocket(this.owner).isReadInterested())) {
      HttpBodyStream.getSocket(this.owner).setReadHandler(HttpBodyStream.getSinkListener(this.owner));
    }
  }

}
