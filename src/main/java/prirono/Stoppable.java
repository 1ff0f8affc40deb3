package prirono;

public abstract interface Stoppable
{
  /**
   * Asks the implementing object to stop.
   */
  public abstract void stop();
  
}
