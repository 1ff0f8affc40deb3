/*
 * Base class offering logMessage, which writes a level-15 entry through Log2 and passes the
 * CodecException field along when it is set. A static flag, shared by every instance, turns this
 * logging off. finalize is final and empty, so subclasses cannot override it.
 */
package prirono;

public abstract class LoggedObject
{
  private static boolean loggingEnabled = true;
  private CodecException logger;
  
  @Override
  public final void finalize() {}
  
  public final void logMessage(String message)
  {
	  if (!loggingEnabled) {
	    return;
	  }
	  if (logger == null) {
	        Log2.log((Object) new StringBuilder().append("{%]unl").append(message).append("{%]n6l").toString(), 15, "{%]Uwm");
	      } else {
	        Log2.log(logger, new StringBuilder().append("{%]t+P").append(message).toString(), 15, "{%]Uwm");
	      }
  }
  
  public static void setLogging(boolean value)
  {
    loggingEnabled = value;
  }
}
