/*
 * Single settings interface that also acts as task factory, host resolver, session provider and
 * service-channel factory, covering sessions, name lookup, lifecycle, identity and traffic
 * counters. DefaultClientSettings is the implementation shown, and ClientLog reads its name,
 * version, bytes sent and connection state.
 */
package prirono.client;

import java.net.UnknownHostException;

import prirono.StatisticsSource;
import prirono.Extension;
import prirono.HandlerFactory;
import prirono.HostResolver;
import prirono.IpAddress;
import prirono.HttpRequestInterceptor;
import prirono.ServiceChannelFactory;
import prirono.TcpNetwork;
import prirono.TaskFactory;
import prirono.util.xml.AbstractXmlNode;

public interface ClientSettings extends TaskFactory, HostResolver, ClientProvider, ServiceChannelFactory, Extension {
  @Override
  public AuthHandler getSession();
  public IpAddress resolveSession(IpAddress ip);
  public HandlerFactory createSessionWith(final AbstractXmlNode node, int port);
  public TcpNetwork createSession(final AbstractXmlNode node);
  public void sleepMillis(int interval);
  public void setEnabled(boolean enabled);
  /**
   * Writes back any settings held in memory, e.g. before a watched process is destroyed.
   */
  public void sync();
  @Override
  public IpAddress[] resolve(String host) throws UnknownHostException;
  public HttpRequestInterceptor createHandler(AbstractXmlNode node);
  public boolean isRunning();
  public void start();
  public StatisticsSource getListener();
  /**
   * ClientLog.isEnabled returns this value directly.
   */
  public boolean isConnected();
  public String getName();
  public String getVersion();
  public boolean isSecure();
  /** Whether debug monitoring, such as CPU usage sampling, runs. */
  public boolean isDebug();
  public long getStartTime();
  public String getHostName();
  public long getBytesSent();
  public long getBytesReceived();
  public int getMaxConnections();
}
