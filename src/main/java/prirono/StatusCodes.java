/*
 * Maps integer status codes to readable descriptions and classifies them by numeric band. Running
 * codes lie in 10000–39999 and shutdown codes in 40000–69999. Wrapper codes are 30000–39999 and
 * 60000–69999, so every wrapper code is also a running or a shutdown code. describe first checks a
 * fixed table. Otherwise it consumes a one-time entry from a shared registry map guarded by a
 * monitor. If that also yields nothing, it falls back to a generic label chosen by band, or to
 * "unknown".
 */
package prirono;

import prirono.collections.util.ObjectHashMap;

/**
 * Describes and classifies status codes.
 */
public final class StatusCodes {

  /**
   * Every access to registeredCodes in this class happens while holding this monitor.
   */
  private static final Monitor statuslock = Monitor.monitorOf("{%]2wm");

  /**
   * Keys are boxed Integer codes and values are description strings, which may be null.
   */
  private static final ObjectHashMap registeredCodes = new ObjectHashMap();  // registered codes and their descriptions

  /**
   * Codes in the fixed table never touch the registry or the lock, so they are described the same
   * way on every call.
   */
  public static String describe(int i) {
    String str2;

    switch (i) {
      case 40001:
        str2 = "Ok";
        break;
      case 40002:
        str2 = "Busy";
        break;
      case 40003:
        str2 = "Not found";
        break;
      case 40004:
        str2 = "Stop called";
        break;
      case 40006:
        str2 = "Version in other end too new";
        break;
      case 40007:
        str2 = "Version in other end too old";
        break;
      case 40008:
        str2 = "Could not download";
        break;
      case 40009:
        str2 = "Invalid link";
        break;
      case 40010:
        str2 = "Internal streaming exception";
        break;
      case 40011:
        str2 = "External streaming exception";
        break;
      case 40012:
        str2 = "Write error";
        break;
      case 40013:
        str2 = "Read error";
        break;
      case 40014:
        str2 = "File IO error";
        break;
      case 40015:
        str2 = "Connect problem";
        break;
      case 40016:
        str2 = "Invalid file";
        break;
      case 40017:
        str2 = "DNS lookup failed";
        break;
      case 40018:
        str2 = "Aborted";
        break;
      case 40019:
        str2 = "Internal server error";
        break;
      case 40020:
        str2 = "IP filter denial";
        break;
      case 40021:
        str2 = "No data";
        break;
      case 40022:
        str2 = "Insufficient downstream";
        break;
      case 40023:
        str2 = "Initialization failed";
        break;
      case 40024:
        str2 = "Connection was reset";
        break;
      case 40025:
        str2 = "Internal error";
        break;
      case 40027:
        str2 = "Communication impossible";
        break;
      case 40028:
        str2 = "No compatible version";
        break;
      case 40029:
        str2 = "Generic error";
        break;
      case 40030:
        str2 = "User answer yes";
        break;
      case 40031:
        str2 = "User answer no";
        break;
      case 40032:
        str2 = "User answer ok";
        break;
      case 40033:
        str2 = "User answer cancel";
        break;
      case 40034:
        str2 = "Invalid password";
        break;
      case 40035:
        str2 = "Already connected";
        break;
      case 40036:
        str2 = "Superseded by another object";
        break;
      case 40037:
        str2 = "Parse error";
        break;
      case 40038:
        str2 = "File is closed";
        break;
      case 40039:
        str2 = "File does not exist";
        break;
      case 40040:
        str2 = "Not enough data";
        break;
      case 40041:
        str2 = "Data integrity error";
        break;
      case 40042:
        str2 = "Wrapper shutdown ok";
        break;
      case 40043:
        str2 = "Must restart";
        break;
      case 40044:
        str2 = "Signature error";
        break;
      case 40045:
        str2 = "Something needed was already shutdown";
        break;
      // 40099 is the only fixed shutdown code listed here outside the 40001–40045 and 40100–40133
      // groups.
      case 40099:
        str2 = "Not Ok (see reason object)";
        break;
      // The running states 10000–10007 are fixed here, which is why isRunningCode's band starts at
      // 10000.
      case 10000:
        str2 = "Running:Ok";
        break;
      case 10001:
        str2 = "Running:Not initialized";
        break;
      case 10005:
        str2 = "Running:Starting";
        break;
      case 10004:
        str2 = "Running:Started";
        break;
      case 10003:
        str2 = "Running:Not started";
        break;
      case 10006:
        str2 = "Running:Paused";
        break;
      case 10007:
        str2 = "Running:Stopping";
        break;
      case 10002:
        str2 = "Running:Lingering";
        break;
      case 40102:
        str2 = "Socket exception";
        break;
      case 40100:
        str2 = "Connect failed";
        break;
      case 40105:
        str2 = "Timeout";
        break;
      case 40106:
        str2 = "Bind error";
        break;
      case 40107:
        str2 = "Socket fatal error";
        break;
      case 40104:
        str2 = "Protocol error.";
        break;
      case 40108:
        str2 = "Proxy authorization failed";
        break;
      case 40109:
        str2 = "Authorization failed";
        break;
      case 40110:
        str2 = "Initialization of ssl context failed";
        break;
      case 40120:
        str2 = "Shutdown after linger";
        break;
      case 40122:
        str2 = "Connected for too long";
        break;
      case 40121:
        str2 = "Proxy examination failed";
        break;
      case 40123:
        str2 = "End of stream";
        break;
      case 40124:
        str2 = "Too far behind in stream";
        break;
      case 40125:
        str2 = "Not needed";
        break;
      case 40126:
        str2 = "No source signal";
        break;
      case 40127:
        str2 = "Ping failed";
        break;
      case 40128:
        str2 = "Should retry";
        break;
      case 40130:
        str2 = "Sync failed";
        break;
      case 40131:
        str2 = "Perhaps ok";
        break;
      case 40132:
        str2 = "Congestion in TCP connect state";
        break;
      case 40133:
        str2 = "Too much data";
        break;
      // Reached only for codes not in the fixed table, including user and wrapper codes.
      default:
        boolean hasRegistered;
        synchronized (statuslock) {
          // Both lookups run under one lock so they see the same map state. containsKey is needed
          // because a code registered with a null description still counts as registered, and remove
          // alone cannot tell that from an absent code.
          hasRegistered = registeredCodes.containsKey(new Integer(i));
          // remove makes each registered description one-shot: describing the same code again
          // without re-registering it falls through to the generic labels below.
          str2 = (String) registeredCodes.remove(new Integer(i));
        }

        if (str2 == null) {
          // Worked cases. Unregistered 50000 is not a wrapper code, so it is logged and gives
          // "unknown". Unregistered 35000 is a wrapper code and a running code, so it gives
          // "User/registered running code 35000". Unregistered 65000 gives "User/registered
          // shutdown code 65000". A code registered with a null description skips "unknown".
          if (!isWrapperCode(i) && !hasRegistered) {
            Log2.log((Object) ("{%]Ghz" + i), 5, "{%]2wm");
            str2 = "unknown";
          } else if (isRunningCode(i)) {
            str2 = "User/registered running code " + i;
          } else {
            // Any code reaching here that is not in the running band is labelled shutdown, even if
            // it lies outside 40000–69999, such as a registered code 5.
            str2 = "User/registered shutdown code " + i;
          }
        }
    }
    return str2;
  }

  /**
   * Half-open range 40000 to 69999. The 60000-69999 wrapper codes count as shutdown codes too.
   */
  public static boolean isShutdownCode(int i) {
    // The bounds are 40000 inclusive and 70000 exclusive, so 69999 is a shutdown code and 70000 is
    // not.
    return i >= 40000 && i < 70000;
  }

  /**
   * Two bands. The lower one overlaps isRunningCode, the upper one overlaps isShutdownCode.
   */
  public static boolean isWrapperCode(int i) {
    return i >= 30000 && i < 40000 || i >= 60000 && i < 70000;
  }

  public static boolean isRunningCode(int i) {
    // Covers the 30000–39999 wrapper band too, so describe labels those wrapper codes as running.
    return i >= 10000 && i < 40000;
  }

  public static boolean isOutcome(Object obj) {
    // True only for instances of Outcome; null gives false.
    return obj instanceof Outcome;
  }
}
