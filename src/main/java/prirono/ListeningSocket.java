/*
 * Session over a listening data source. Each acceptConnection call asks the source for one waiting
 * transport and wraps it in a ConnectionStream tied to the same TcpSelector. When the source has
 * no transport, the call returns null. The local address is read directly from the source.
 */
package prirono;

import java.io.IOException;

/**
 * A socket on which new connections may be received.
 */
public final class ListeningSocket extends AbstractSession
{
  @Override
  public String toString()
  {
    return "ListeningSocket:" + source;
  }

  //--------------------------------------------------------------------------------------------

  /**
   * @return a new {@link ConnectionStream}, or {@code null} if no connection is waiting
   */
  public ChannelHandler acceptConnection() throws IOException
  {
    Transport transport = source.open();
    // Every accepted stream is built with the flag true; a null transport becomes a null result
    // rather than an exception.
    return transport == null ? null : new ConnectionStream(selector,transport,true);
  }

  //--------------------------------------------------------------------------------------------
  
  public HostPort2 getLocalAddress()
  {
    return source.localAddress();
  }

  //--------------------------------------------------------------------------------------------
  
  final TcpSelector selector; 

  private DataSource source;

  //--------------------------------------------------------------------------------------------

  // Internal lifecycle.

  ListeningSocket(TcpSelector owner,DataSource socket) throws IOException
  {
    super(owner,socket);
    selector = owner;
    source = socket;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
