package prirono;

public final class StopHandler implements ByteSource
{
  @Override
  public prirono.util.RingBuffer view()
  {
    // Clears pending before flushing. Always returns null, so it supplies no bytes itself.
    pending = false;
    Stream2.flushNow(stream);
    return null;
  }

  //--------------------------------------------------------------------------------------------
  
  boolean pending;

  final Stream2 stream;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal lifecycle.

  public StopHandler(Stream2 stream)
  {
    this.stream = stream;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
