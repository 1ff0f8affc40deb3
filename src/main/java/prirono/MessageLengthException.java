package prirono;

/**
 * Signals a message length that cannot be expressed.
 */
public final class MessageLengthException extends Exception
{
  
  /**
   * The message length that could not be expressed.
   */
  public final int length;

  //--------------------------------------------------------------------------------------------
  
  final RateLimiter source;

  //--------------------------------------------------------------------------------------------

  // Internal lifecycle.

  /**
   * A fresh table from each flag name of {@link MultiPortConnector#labels} to its index, for
   * reading flag lists from server entries.
   */
  static prirono.collections.util.ObjectHashMap getTable()
  {
    prirono.collections.util.ObjectHashMap table = new prirono.collections.util.ObjectHashMap();
    for (int i = 0; i < MultiPortConnector.labels.length; i++)
      table.put(MultiPortConnector.labels[i], Integer.valueOf(i));
    return table;
  }

  public MessageLengthException(RateLimiter source,String kind,int length)
  {
    super(kind + " cannot express messages of length " + length);
    this.source = source;
    this.length = length;
    // Every instance logs itself when constructed, whether or not it is thrown.
    Log2.log((Object) this,"{%]SRq",5,"{%]ZSx");
  }

  //--------------------------------------------------------------------------------------------
  
}
