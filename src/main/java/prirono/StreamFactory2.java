/*
 * An abstract config node that builds streams and sessions for a connection context. Subclasses
 * supply buildStream, buildSession and bindSource. openStream builds a session with no buffer,
 * openStreamWith builds a stream and registers an optional listener, and resolve binds a source
 * through the transformer. createStream and createSession hand subclasses a BoundSession or
 * SubChannel, and both reject a program equal to the context's config.
 */
package prirono;

import prirono.collections.util.MapCollection;
import prirono.util.RingBuffer;

public abstract class StreamFactory2 extends ConfigNode
{
  public final RequestHandle openStream(ConnectionContext context, ConnectionType type)
  {
  return buildSession(context, type, null);
  }
  public static final NodeMapper defaultFactory = new WrapperFactory();

 protected StreamFactory2(MapCollection collection)
  {
  super(collection);
}

 public final ProtocolListener openStreamWith(ConnectionContext context, SessionListener listener)
  {
  ProtocolListener stream = buildStream(context);
  if (listener != null) {
     stream.onEvent(listener);
  }
  return stream;
}

 protected final ProtocolListener createStream(ConnectionContext context, Program program)
  {
  Preconditions.checkArgument(context.config != program);
  return new BoundSession(this, context, program);
  }

 protected final RequestHandle createSession(ConnectionContext context, ConnectionType type, RingBuffer buffer, Program program) {
  Preconditions.checkArgument(context.config != program);
  return new SubChannel(this, context, program, type, buffer);
}

 @Override
 public ConfigNode resolve(Transformer2 transformer)
  {
  return bindSource(transformer);
}

 /**
  * Final and empty, so subclasses cannot hook attach.
  */
 @Override
 public final void onAttach() {}

 public StreamPacket newView() {
  return new StreamPacket(this);
}

 public abstract ProtocolListener buildStream(ConnectionContext context);

 public abstract RequestHandle buildSession(ConnectionContext context, ConnectionType type, RingBuffer buffer);

 public abstract StreamFactory2 bindSource(Transformer2 transformer);
}
