/*
 * Default provider behaviour for subclasses to override: null for statistics, log sink, sender and
 * thread description, "NA" for JVM arguments, wall-clock milliseconds for the time, and the
 * managed-thread dump for system info.
 */
package prirono.sysinfo;

import prirono.StatisticsSource;
import prirono.HandlerFactory;
import prirono.ManagedThread;
import prirono.TcpNetwork;
import prirono.util.TextAppender;
import prirono.util.xml.AbstractXmlNode;

public abstract class SystemInfoBase {
  public abstract void report(TextAppender out, Throwable t);
  /**
   * A null result makes describeSystem print the provider object instead of statistics.
   */
  public        StatisticsSource getStats() {
    return null; 
  }
  public        TcpNetwork createLogSink() {
    return null; 
  }
  public String getSystemInfo() {
    return ManagedThread.describeThreads();
  }
  public String getJvmArgs() {
    return "NA";
  }
  public HandlerFactory createSender(final AbstractXmlNode octoConfigNode, final int logClientPort) {
    return null;
  }
  public long currentTime() {
    return java.lang.System.currentTimeMillis();
  }
  public String timeSource() {
    return "System.currentTimeMillis()";
  }
  public String describeThread(final Thread current) {
    return null;
  }
}
