/*
 * Contract for a proxy-capable connection task that connects to a selector, carries a proxy
 * address and exposes the blocking and no-delay socket options.
 */
package prirono;

import java.io.IOException;
import java.net.SocketException;

public interface TunnelConnection extends Task
{
	AbstractTask connect(SelectorBase target);
	@Override
    void dispose();

	void setProxy(HostPort2 proxy) throws IOException;

	void setBlocking(boolean blocking) throws IOException;

	void setTcpNoDelay2(boolean noDelay) throws SocketException;

	HostPort2 getProxy();
}
