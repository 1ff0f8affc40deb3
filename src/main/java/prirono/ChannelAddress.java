package prirono;

import prirono.collections.util.MapCollection;

public abstract class
  ChannelAddress
  extends
    ConfigNode
{
  public abstract ResultHandler4
    createRequest(
      final ConnectionContext context,
      final ConnectionType type);

  public abstract FramedChannel
    createBase(
      final ConnectionContext owner);

  /**
   * Creates a request and sets the given handler on it.
   *
   * @param listener can be null
   */

  public final FramedChannel
    createConfigured(
      final ConnectionContext owner,
      final Listener listener)
  {
    final FramedChannel request = createBase(owner);

    if (listener != null)
    {
      // The handler is set only when a listener is given; otherwise the request keeps its default.
      request.setHandler(listener);
    }

    return request;
  }

  public final HostPort2
    getDescriptor()
  {
    return getRootAddress();
  }

  protected
    ChannelAddress(
      final MapCollection content)
  {
    super(content);
  }

  protected abstract boolean
    isCompatible(
      final ConnectionContext context,
      final ChannelAddress otherAttributes);

  public abstract ChannelAddress
    rebind(
      final Transformer2 remap);

  /**
   * Resolving delegates to rebind, so each subclass decides how it is remapped and returns its own
   * type.
   */
  @Override
  public ConfigNode
    resolve(
      final Transformer2 remap)
  {
    return rebind(remap);
  }

  /**
   * Bytes of header this channel adds in front of the payload.
   */
  public abstract int
    getHeaderSize();
}
