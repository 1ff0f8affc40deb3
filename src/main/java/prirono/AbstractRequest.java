package prirono;

import prirono.util.RingBuffer;

public abstract class AbstractRequest extends SequentialTaskRunner implements ChannelHandle {

  public final HttpEndpoint transport;
  public Acceptor status=Acceptor.DEFAULT;
  public Object[] args;
  public Runnable callback;
  protected HttpResponse connection;
  
  /**
   * Always passes a fixed prefix to describe, so subclasses change this text only through
   * describe.
   */
  @Override
  public final String toString() {
    return describe("{%]3IX");
  }

  public abstract String describe(String string);

  protected AbstractRequest(Program sched, HttpEndpoint endpoint) {
    super(sched);
    this.transport = endpoint;
  }
  
  public abstract long getTimeout();
  
  public abstract String getName();
  
  @Override
  public final int read(RingBuffer buffer) {
    // All reads go through readLimited with a fixed cap of 50000.
    return readLimited(buffer,50000);
  }

  public final HttpResponse getConnection() {
    return connection;
  }


}
