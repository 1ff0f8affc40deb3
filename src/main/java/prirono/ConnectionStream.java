package prirono;

import java.io.IOException;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * A TCP stream registered with a TcpSelector. The selector runs the handlers when the socket is
 * ready; reads and writes go straight to the socket and never block.
 */
public final class ConnectionStream extends AbstractSession implements ChannelHandler {
  private final Transport socket;

  ConnectionStream(TcpSelector selector, Transport socket, boolean connected) throws IOException {
    super(selector, socket);
    this.socket = socket;
    this.connected = connected;
  }

  /** True once the socket is connected; accepted and handed-over sockets start connected. */
  private boolean connected;

  /**
   * The selector the stream was made on; a retry looks its selector up again by the key and
   * checks that it serves the same program name.
   */
  static TcpSelector selectorOf(ConnectionStream stream) {
    return stream.owner2;
  }

  static Transport socketOf(ConnectionStream stream) {
    return stream.socket;
  }

  /**
   * Starts connecting; false while the connect is pending (the connect handler then runs
   * finishConnect).
   */
  boolean open(HostPort2 address) throws IOException {
    connected = socket.connect(address);
    return connected;
  }

  boolean finishConnect() throws IOException {
    connected = socket.finishConnect();
    return connected;
  }

  /**
   * Runs the task when the socket is ready to finish connecting.
   */
  void attach(Runnable onConnect) {
    setConnectHandler(onConnect);
  }

  void removeOnConnect(Runnable onConnect) {
    clearConnectHandler(onConnect);
  }

  /**
   * Handlers run once more, so they see the end before the socket closes.
   */
  @Override
  protected void notifyClosed() {
    setInterestOps(-1);
    runHandlers();
  }

  private void fail(IOException e) {
    finish(ProxyError.create(40100, e.getMessage()));
  }

  public int read(RingBuffer out) {
    return readLimited(out, Integer.MAX_VALUE);
  }

  /**
   * Returns -1 at the end of the stream or once the stream has ended. A read that does not end
   * the stream keeps the read handler installed for the data that comes next.
   */
  public int readLimited(RingBuffer out, int limit) {
    if (hasEnded())
      return -1;
    if (!connected || limit <= 0)
      return 0;
    int n;
    try {
      n = socket.read(out, limit);
    } catch (IOException e) {
      fail(e);
      return -1;
    }
    if (n >= 0)
      addPendingFlags(4);
    return n;
  }

  public int read(ByteReader data) {
    return readInto(data, Integer.MAX_VALUE);
  }

  /**
   * Writes up to max bytes of data; what the socket does not take stays in data, and the write
   * handler stays installed until there is room.
   */
  public int readInto(ByteReader data, int max) {
    if (hasEnded() || !connected || data.isEmpty() || max <= 0)
      return 0;
    int n;
    try {
      if (max < data.length()) {
        n = socket.write(new RingBuffer(data.getBytes(0, max)));
        data.skip(n);
      } else {
        n = socket.write(data);
      }
    } catch (IOException e) {
      fail(e);
      return 0;
    }
    if (!data.isEmpty())
      addPendingFlags(8);
    return n;
  }

  public int write(byte[] buffer, int offset, int length) {
    return readInto(new RingBuffer(buffer, offset, length), length);
  }

  /**
   * Writes go straight to the socket, so nothing is left to flush.
   */
  public void flush() {
  }

  /** Bytes worth writing in one call. */
  public int available() {
    return 65536;
  }

  public Object getOption(int option, Object argument) {
    return socket.setOption(option, argument);
  }

  public Object setOption(int option, Object value) {
    return socket.setOption(option, value);
  }

  /**
   * On its own program the stream goes to the connector at once. For another program it is handed
   * over: this session ends without closing the socket, and the socket is registered again there.
   */
  public boolean accept(Program program, RingBuffer data, Connector4 connector) {
    if (program == getScheduler()) {
      connector.accept(data, this);
      return true;
    }
    abort();
    return program.submit(new RequestRetryTask(this, program, connector, data));
  }

  public ContainerNode getLocal() {
    HostPort2 address = socket.getLocalAddress();
    return address == null ? NullStream.NULL_STREAM : new TcpEndpoint(address);
  }

  public ContainerNode getRemote() {
    HostPort2 address = socket.getRemoteAddress();
    return address == null ? NullStream.NULL_STREAM : new TcpEndpoint(address);
  }

  public boolean isReady2() {
    return connected;
  }

  @Override
  public String toString() {
    return "ConnectionStream " + getLocal() + " --> " + getRemote();
  }
}
