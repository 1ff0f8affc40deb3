package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * Future for a channel; queued bytes are written into the channel before it is completed.
 */
public class ResultFuture extends SocketResultBase implements Connector4
{
  private ChannelHandler result;
  private ByteReader queue2;

  public final void deliverTo(Connector4 dispatcher)
  {
    // Connected delivers the result now, finished delivers a NullChannel, otherwise a BindTask
    // delivers later.
    if (isConnected())
      dispatcher.accept(null, this.result);
    else if (isFinished())
      dispatcher.accept(null, new NullChannel(this.timer, getOutcome()));
    else
      submit(new BindTask(this, dispatcher));
  }

  @Override
  public final void accept(RingBuffer buf, ChannelHandler channel)
  {
    // buf must be null here.
    Preconditions.checkArgument(buf == null);
    if (channel.isInProgress())
      complete(channel);
    else
      dispatch(channel, "created");
  }

  static void setResultOf(ResultFuture me, ChannelHandler k) {
    me.result = k;
  }

  public final void complete(ChannelHandler channel)
  {
    if (this.queue2 != null) {
      while ((!this.queue2.isEmpty()) && (channel.readInto(this.queue2, Integer.MAX_VALUE) > 0));
      if ((!this.queue2.isEmpty()) && (channel.isInProgress())) {
        // the rest of the queued data is written in the background before completing
        StreamWriter reader = new StreamWriter(channel, this.queue2);
        reader.start();
        reader.submit(new PipelineTask(this, reader, channel));
        return;
      }
    }
    this.result = channel;
    attach((EventTarget) channel);
  }

  static void completeOf(ResultFuture c, EventTarget target) {
    c.attach(target);
  }

  /**
   * The returned future already carries the error code.
   */
  public static ResultFuture create(ConnectionContext registry, ContainerNode route, int code)
  {
    ResultFuture result = new ResultFuture(registry, route);
    result.reportError(code);
    return result;
  }

  public final ContainerNode getSource()
  {
    return (ContainerNode)this.listener;
  }

  public final ChannelHandler getResultChannel()
  {
    return this.result;
  }

  static ConfigNode getListenerOf(ResultFuture d)
  {
    return d.listener;
  }

  public ResultFuture(ConnectionContext context, ContainerNode route, ByteReader queue)
  {
    super(context, route);
    this.queue2 = queue;
  }

  public ResultFuture(ConnectionContext context, ContainerNode route) {
    super(context, route);
  }

  static ChannelHandler getResultOf(ResultFuture d)
  {
    return d.result;
  }
}
