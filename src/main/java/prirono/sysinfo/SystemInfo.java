/*
 * Static facade over the provider chosen by PlatformHolder. Most methods delegate straight to it.
 * describeSystem assembles a one-line bracketed summary from the client log's statistic listener
 * and the provider's statistics.
 */
package prirono.sysinfo;

import prirono.StatisticsSource;
import prirono.HandlerFactory;
import prirono.TcpNetwork;
import prirono.UnitFormatter;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.xml.AbstractXmlNode;

public final class SystemInfo {
  private static final SystemInfoBase platform=PlatformHolder.getProvider();
  
  public static String describeSystem() {
    final TextBuffer buffy=new TextBuffer();
    
    buffy.putChar('[');
    
    final StatisticsSource cs = prirono.client.ClientLog.getSettings().getListener();
    // Only the listener's first statistic is shown, as source.name=value followed by a bar
    // separator.
    if (cs!=null && cs.size()>0) {
      buffy   .appendOrNull(cs.getName2()).appendChar('.');
      buffy   .appendOrNull(cs.getNameAt(0)).appendChar('=');
      buffy   .appendOrNull(       UnitFormatter.format(cs.getStatValue(0),(int)cs.getFormatFlags(0)));
      buffy   .appendOrNull(" | ");
    }
    
    final StatisticsSource ss = platform.getStats();
    // A provider without statistics, which is the base default, is shown through the provider
    // object's own string form instead.
    if (ss==null)
      buffy.appendObject(platform);
    else {
      buffy.appendOrNull(ss.getName2());
      final int    seSz     = ss.size();
      // The first shown entry is preceded by ": " after the source name and later ones by ", ", so
      // skipped entries never leave a stray separator.
      String sep      = ": ";
      for (int i=0;i<seSz;i++) {
        final String statName=ss.getNameAt(i);
        if (statName==null) continue;

        final long   mask =ss.getFormatFlags (i);       
        // statistics flagged as hidden are skipped
        if (0!=(mask&0x40000L)) continue;
        final long   value=ss.getStatValue(i);
        // Long.MIN_VALUE marks a value the source could not supply.
        if (value==java.lang.Long.MIN_VALUE) continue;
      
        buffy.appendOrNull(    sep   ).appendOrNull(statName).appendChar('=');
        // The cast keeps only the low 32 bits of the flags, so bit 32 set by JvmMetrics does not
        // reach the formatter.
        buffy.appendOrNull(UnitFormatter.format(value, (int)mask));
        sep=", ";
      }
    }
    buffy.appendOrNull("]");
    return buffy.toString();
  }
  
  public static TcpNetwork createLogSink() {
    return platform.createLogSink();
  }
  /**
   * Returns its argument unchanged.
   */
  public static String identity(String value) {
    return value;
  }
  public static String describeThread(final Thread current) {
    return platform.describeThread(current);
  }
  public static String describeVm() {
    // Read straight from system properties, not through the provider.
    return java.lang.System.getProperty("java.vendor")+" "
          +java.lang.System.getProperty("java.version");
  }

  public static String getJvmArgs() {
    return platform.getJvmArgs();
  }
  public static HandlerFactory createSender(final AbstractXmlNode node, final int logClientPort) {
    return platform.createSender(node, logClientPort);
  }

  public static String getSystemInfo() {
    return platform.getSystemInfo();
  }
  
  public static long currentTime() {
    return platform.currentTime();
  }
  public static String timeSource() {
    return platform.timeSource();
  }
  public static void report(final TextAppender out, Throwable t) {
    platform.report(out, t);
  }
}
