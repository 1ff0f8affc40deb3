package prirono;

public abstract interface Stoppable
{
  /**
   * Called when the watched channel is ready to read.
   */
  public abstract void onReadyToRead();
  
}
