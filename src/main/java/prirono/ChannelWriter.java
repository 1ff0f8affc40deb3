/*
 * Adapts a RouteChannel to the Completable interface. Completion is read from the channel. Each
 * accept call wraps the given result handler in a ThrottledStream, configured with the shape of
 * this writer's ShapedType, and hands the buffer and that stream to the channel.
 */
package prirono;

public class ChannelWriter implements Completable
{
  @Override
  public boolean isDone()
  {
    return channel.isDone();
  }
  
  @Override
  public void accept(prirono.util.RingBuffer buffer,ChannelHandler result)
  {
    ThrottledStream stream = new ThrottledStream(result,type.shape);
    channel.accept(buffer,stream);
  }

  //--------------------------------------------------------------------------------------------
  
  /**
   * The {@link ShapedType} this {@link ChannelWriter} was constructed for.
   */
  final ShapedType type;

  //--------------------------------------------------------------------------------------------
  
  private final RouteChannel channel;
  
  //--------------------------------------------------------------------------------------------

  // Internal lifecycle.
  
  ChannelWriter(ShapedType type,RouteChannel channel)
  {
    this.type = type;
    this.channel = channel;
  }

}
