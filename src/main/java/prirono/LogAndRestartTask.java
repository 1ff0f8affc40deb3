/*
 * Timeout callback for an HttpConnection: when run, it logs a message naming the connection and
 * then finishes the connection with the timeout outcome, so the log entry always comes before the
 * connection completes.
 */
package prirono;

public class LogAndRestartTask implements Runnable
{
  @Override
  public void run()
  {
    Log2.log(
        (Object) ("{%]THg" + connection + "{%]JC560000{%]VoK"),
        15,"{%]R0P"
    );
    HttpConnection.finishWith(connection,TaskTypes.timeoutOutcome);
  }
  
  //--------------------------------------------------------------------------------------------
  
  final HttpConnection connection;
  
  //--------------------------------------------------------------------------------------------
  
  // Lifecycle.
  
  LogAndRestartTask(HttpConnection connection)
  {
    this.connection = connection;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
