package prirono;

import java.io.IOException;

/**
 * Tunnel connection that can open a transport; opening may fail with IOException.
 */
public interface
  DataSource
  extends TunnelConnection
{
  public Transport open() throws IOException;

  public void bind(HostPort2 address, boolean reuse) throws IOException;

  /**
   * The address the source is bound to.
   */
  public HostPort2 localAddress();
}
