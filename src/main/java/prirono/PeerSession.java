/*
 * Reader that joins two streams: a PollingReader that supplies incoming data and an
 * HttpUploadStream that sends outgoing data. Reads go to the polling reader and writes go to the
 * upload stream, and read handlers are mirrored onto the polling reader. The constructor attaches
 * and starts both streams and attaches a guarded PollTask, which onStart schedules. The local
 * endpoint is a fixed client address; the remote one is the transport passed in.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteData;
import prirono.util.RingBuffer;

public final class PeerSession extends AbstractReader {
  private final DelayedTask lock;
  private StreamParams bufferSizes;
  private final HttpEndpoint locator;
  private final HttpStreamTransport primaryEndpoint;
  private final HttpStreamTransport clientEndpoint;
  private final PollingReader primaryStream;
  private final HttpUploadStream secondaryStream;

  /**
   * Detaches the upload stream, then stops it; stopPrimary does the same for the polling reader.
   */
  private final void stopSecondary() {
    detach(secondaryStream);
    secondaryStream.stop();
  }

  public PeerSession(Program program, HttpStreamTransport primary, HttpEndpoint locator, int firstSize, int secondSize) {
    super(program);
    this.lock = new PollTask(this, this);
    this.bufferSizes = new StreamParams(firstSize, secondSize);
    this.locator = locator;
    this.primaryEndpoint = primary;
    // The client endpoint uses the default address with the path "/(client)" and is what getLocal
    // returns.
    HttpEndpoint clientAddress = new HttpEndpoint(HostPort2.DEFAULT_ADDRESS, "/(client)", "http://" + HostPort2.DEFAULT_ADDRESS.toString());
    this.clientEndpoint = new HttpStreamTransport(clientAddress);
    this.primaryStream = new PollingReader(this);
    attach(this.primaryStream);
    this.primaryStream.start();
    this.secondaryStream = new HttpUploadStream(this, program);
    attach(this.secondaryStream);
    this.secondaryStream.start();
    attach(program.guard(this.lock));
  }

  static HttpEndpoint getLocator(PeerSession session) {
    return session.locator;
  }

  public ContainerNode getLocal() {
    return this.clientEndpoint;
  }

  static StreamParams getBufferSizes(PeerSession session) {
    return session.bufferSizes;
  }

  public int readLimited(RingBuffer data, int i) {
    return this.primaryStream.readInto(data, i);
  }

  /**
   * Sends chunk out through the upload stream's write and returns its result; it does not touch
   * the polling reader.
   */
  public int readInto(ByteReader chunk, int i) {
    return this.secondaryStream.write(chunk, i);
  }

  static void stopSecondary(PeerSession session) {
    session.stopSecondary();
  }

  static void stopPrimary(PeerSession session) {
    session.stopPrimary();
  }

  /**
   * A fixed 32768 is reported regardless of what is buffered.
   */
  public int available() {
    return 32768;
  }

  static HttpUploadStream getSecondaryStream(PeerSession session) {
    return session.secondaryStream;
  }

  public ContainerNode getRemote() {
    return this.primaryEndpoint;
  }

  public Object getOption(int i, Object obj) {
    return null;
  }

  protected void onStart() {
    this.lock.schedule();
  }

  /**
   * Finishing the session finishes only the upload stream; the polling reader keeps running.
   */
  protected void onFinish() {
    this.secondaryStream.finish();
  }

  private final void stopPrimary() {
    detach(this.primaryStream);
    this.primaryStream.stop();
  }

  /**
   * Calls the base first, then registers the handler on the polling reader; clearReadHandler
   * undoes both in the same order.
   */
  public void setReadHandler(Stoppable handler) {
    super.setReadHandler(handler);
    this.primaryStream.onMessage(handler);
  }

  public void clearReadHandler(Stoppable handler) {
    super.clearReadHandler(handler);
    this.primaryStream.onDetach(handler);
  }

  public String toString() {
    return new StringBuilder("{%]Gt4").append(getLocal()).append("{%]3bL").append(getRemote()).toString();
  }
}
