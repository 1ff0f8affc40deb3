/*
 * Declares a value that reports its byte length and can write itself either to a ByteSink, which
 * may throw a LocatedException, or to a RingBuffer.
 */
package prirono;

import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public abstract interface ByteWritable
{
  public abstract int length();
  
  public abstract int writeTo(ByteSink writeable)
    throws LocatedException;
  
  public abstract int writeTo(RingBuffer writeable);
}
