/*
 * Supplies shared behaviour for concrete platform providers. Exceptions are printed as stack
 * traces into a text appender. The log sink is a socket network over an NIO provider, and senders
 * are connection openers over a socket manager built from the config node and client port.
 */
package prirono.sysinfo;

import java.io.PrintWriter;

import prirono.ConnectionOpener;
import prirono.HandlerFactory;
import prirono.NioProvider;
import prirono.SocketManager;
import prirono.SocketNetwork;
import prirono.TcpNetwork;
import prirono.util.TextAppender;
import prirono.util.WriterAdapter;
import prirono.util.xml.AbstractXmlNode;

public class DefaultSystemInfo extends SystemInfoBase {
  @Override
  public final void report(final TextAppender out, final Throwable t) {
    final PrintWriter writer = new PrintWriter(new WriterAdapter(out), false);
    t.printStackTrace(writer);
    // Autoflush is off, so this explicit flush is what pushes any text still held in the writer
    // chain through to out before the method returns.
    writer.flush();
  }
  
  @Override
  public final TcpNetwork createLogSink() {
    return new SocketNetwork(new NioProvider());
  }
  
  @Override
  public final HandlerFactory createSender(final AbstractXmlNode config , final int clientPort) {
    return new ConnectionOpener(new SocketManager(config, clientPort));
  }
}
