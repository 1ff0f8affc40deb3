/*
 * Byte source whose view never returns data: it clears the pending flag, makes the multiplexed
 * stream flush immediately, and returns null.
 */
package prirono;

public final class StopHandler implements ByteSource
{
  @Override
  public prirono.util.RingBuffer view()
  {
    pending = false;
    MultiplexedStream.flushNow(stream);
    return null;
  }

  //--------------------------------------------------------------------------------------------
  
  boolean pending;

  final MultiplexedStream stream;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal lifecycle.

  public StopHandler(MultiplexedStream stream)
  {
    this.stream = stream;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
