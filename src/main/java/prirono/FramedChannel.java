/*
 * Base for channels that exchange framed packets for one ChannelAddress. Subclasses supply frame
 * hashing, matching, request parsing and writing. This class manages a header area reserved at the
 * front of output buffers and a PacketBuffer created on demand that both writeWith overloads
 * reuse. The header size is fixed from the request at construction. Every callback setter goes
 * through the inherited submit, so each handler runs when the channel's task ends. The state
 * predicates split an ended channel into complete or failed by whether its state code is a
 * shutdown code.
 */
package prirono;

/**
 * An {@link AbstractChannel} that reads and writes {@link PacketBuffer}s for an {@link ChannelAddress} request.
 */
public abstract class FramedChannel extends AbstractChannel implements ContextProvider
{
  protected FramedChannel(Program program, ChannelAddress request)
  {
    super(program);
    headerSize = request.getHeaderSize();
  }

  /**
   * Reserves {@link #headerSize} bytes at the front of {@code outputStream}, keeping its content and offset.
   */
  public final void writeHeader(prirono.util.RingBuffer outputStream)
  {
    // An empty buffer has no content to keep, so it is reset, sized for the header and advanced
    // past it.
    if (outputStream.isEmpty()) {
      outputStream.clear();
      outputStream.claim(headerSize);
      outputStream.skip((long) headerSize);
    }
    else
      if (outputStream.getHead() != headerSize) {
        long head = outputStream.getOffset();
        byte[] array = outputStream.copyBytes();
        outputStream.clear();
        outputStream.claim(headerSize);
        outputStream.writeBytes(array);
        outputStream.skip((long) headerSize);
        outputStream.setOffset(head);
      }
  }

  protected final PacketBuffer getBuffer()
  {
    // Created on the first call and returned on every later one, so all writeWith calls share this
    // one PacketBuffer.
    if (buffer == null)
      buffer = new PacketBuffer(null);
    return buffer;
  }

  @Override
  public final Program getScheduler2()
  {
    return timer;
  }

  @Override
  public ConfigNode getRouteInfo()
  {
    return getRequest();
  }

  @Override
  public final String toString()
  {
    return "{%]JfN" + getRequest();
  }

  public abstract FramedChannel createChannel(Program settings, Listener h);

  protected abstract int frameHash(
      prirono.util.RingBuffer inputStream,
      int offset,
      Object target);

  protected abstract boolean matchesFrame(
      ChannelAddress target,
      prirono.util.RingBuffer source,
      int offset,
      Object by);
  
  protected abstract ChannelAddress parseRequest(
      prirono.util.RingBuffer from,
      int offset,
      Object by);

  public abstract boolean write(PacketBuffer packet,prirono.util.RingBuffer source,int offset,ChannelAddress by);

  @Override
  public final Listener getKeyStore()
  {
    return handler;
  }

  public final void setHandler(Listener packetHandler)
  {
    handler = packetHandler;
  }

  public final boolean writeWith(prirono.util.RingBuffer inputStream, ChannelAddress p)
  {
    // Without an explicit header offset, writing starts at offset 0 of the input.
    return write(getBuffer(),inputStream,0,p);
  }
  
  public final boolean writeWith(prirono.util.RingBuffer inputStream,int header,ChannelAddress p)
  {
    return write(getBuffer(),inputStream,header,p);
  }

  //--------------------------------------------------------------------------------------------
  
  /**
   * Created on demand by {@link #getBuffer()}.
   */
  private PacketBuffer buffer;
  
  /**
   * The header size reserved by {@link #writeHeader(prirono.util.RingBuffer)}.
   */
  private final int headerSize;

  public abstract int sizeFor(long port);

  //--------------------------------------------------------------------------------------------
  
  protected Listener handler;

  public abstract ChannelAddress getRequest();

  //--------------------------------------------------------------------------------------------

  /**
   * Handlers run when the channel's task ends, whether it connected or closed.
   */
  public final void setConnectHandler(Runnable handler)
  {
    submit(handler);
  }

  public final void setCloseHandler(Runnable handler)
  {
    submit(handler);
  }

  public final void setAcceptHandler(Runnable handler)
  {
    submit(handler);
  }

  public final void setWriteHandler(Runnable handler)
  {
    submit(handler);
  }

  public final void setTimer(Runnable task)
  {
    submit(task);
  }

  public final void cancel(Runnable task)
  {
    remove(task);
  }

  public final void onComplete(Runnable task)
  {
    submit(task);
  }

  /**
   * True while the channel has not ended yet.
   */
  public final boolean isPending()
  {
    return !hasEnded();
  }

  public final boolean isAvailable()
  {
    return !hasEnded();
  }

  public final boolean isComplete()
  {
    // An ended channel is complete unless its state is a shutdown code, in which case isFailed
    // holds instead; both are false while the channel is pending.
    return hasEnded() && !StatusCodes.isShutdownCode(getStateCode());
  }

  public final boolean isFailed()
  {
    return hasEnded() && StatusCodes.isShutdownCode(getStateCode());
  }
}
