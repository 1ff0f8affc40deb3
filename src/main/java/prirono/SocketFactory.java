/*
 * Task that opens a Tunnel to a given host and port.
 */
package prirono;

import java.net.SocketException;

public interface SocketFactory extends Task
{
  public Tunnel open(HostPort2 port,boolean specific) throws SocketException;
}
