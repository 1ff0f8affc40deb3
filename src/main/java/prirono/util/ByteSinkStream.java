/*
 * Adapts a ByteWriter to OutputStream: each of the three write overloads forwards straight to the
 * sink, and a single int is narrowed to its low byte.
 */
package prirono.util;

import java.io.OutputStream;

public final class ByteSinkStream
  extends OutputStream
{
  private final ByteWriter sink;
  
  @Override public void write(final byte[] arg) { sink.writeBytes(arg); }

  public ByteSinkStream(final ByteWriter arg) { sink = arg; }
  
  @Override public void write(final byte[] theBytes,
                              final int theOffset,final int theSize)
  { sink.writeBytes(theBytes,theOffset,theSize); }
  
  @Override public void write(final int arg) { sink.writeByte((byte) arg); }
  
}
