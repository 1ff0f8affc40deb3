package prirono;

import prirono.client.ClientLog;
import prirono.sysinfo.SystemInfo;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

/** Selects between the socket factory provided by {@link SystemInfo} and
 * the one from the client settings.
 */
public final class SocketFactorySelector {

  private static boolean useJavaSockets;
  private static boolean initialized;

  /**
   * Tries the preferred source first and falls back to the other when it returns null. The result
   * is still null if both return null.
   */
  public static HandlerFactory createSocket(AbstractXmlNode settings, int timeout) {
    HandlerFactory sender;
    if(useJavaSockets(settings)) {
      sender = SystemInfo.createSender(settings,timeout);
      if(sender==null) {
        Log2.log((Object) "{%]Drs",15,"{%]ljS");
        sender = ClientLog.getSettings().createSessionWith(settings,timeout);
      }
    } else  {
      sender = ClientLog.getSettings().createSessionWith(settings,timeout);
      if(sender==null) {
        Log2.log((Object) "{%]bu7",15,"{%]ljS");
        sender = SystemInfo.createSender(settings,timeout);
      }      
    }
    Log2.log((Object) ("{%]9oZ"+sender),15,"{%]ljS");
    return sender;
  }

  /**
   * Uses the same preference and fallback as createSocket, for connection sources.
   */
  public static TcpNetwork createDefault(AbstractXmlNode node) {
    TcpNetwork source;
    if(useJavaSockets(node)) {
      source = SystemInfo.createLogSink();
      if(source==null) {
        Log2.log((Object) "{%]qqM",15,"{%]ljS");
        source = ClientLog.getSettings().createSession(node);
      }
    } else  {
      source = ClientLog.getSettings().createSession(node);
      if(source==null) {
        Log2.log((Object) "{%]Ctb",15,"{%]ljS");
        source = SystemInfo.createLogSink();
      }      
    }
    Log2.log((Object) ("{%]IZ5"+source),15,"{%]ljS");
    return source;
  }

  /**
   * Decided once. The first settings node seen fixes the choice, and later nodes are ignored. The
   * default is whether the client settings are running, and a UseJavaSockets attribute overrides
   * it.
   */
  private static boolean useJavaSockets(AbstractXmlNode settings) {
    if(initialized) {
      return useJavaSockets;
    }
    useJavaSockets = ClientLog.getSettings().isRunning();
    if(settings.hasAttribute("UseJavaSockets")) {
      useJavaSockets = XmlValues.getBooleanOr(settings,"UseJavaSockets",useJavaSockets);
      Log2.log((Object) ("{%]PzC"+"{%]qbP"+"{%]ZAF"+useJavaSockets),15,"{%]ljS");
    }
    initialized =true;
    return useJavaSockets;
  }

}
