/*
 * Reports the result of one proxy HTTP test to its polling session. A connected test records a
 * probed proxy config built from the test's XML and sets the session state to 40001. A test that
 * is not connected decrements the session's pending count, and state 40003 is set only when that
 * count reaches zero.
 */
package prirono;

/**
 * Reports the outcome of a {@link ProxyHttpTest} to its {@link PollingSession}.
 */
public class ConnectTask implements Runnable
{
  @Override
  public void run()
  {
    if (controller.isConnected()) {
      PollingSession.setResult(session,new ProbedProxyConfig(new ServerOptions(controller.toXml(),null,false,true),null,null,null,session.timer.now()));
      PollingSession.applyStateOf(session,40001);
    }
    else {
      if (controller.isConnected())
        Log2.log((Object) "{%]mLL",10,"{%]GwB");
      int pending = PollingSession.pendingOf(session) - 1;
      PollingSession.setPendingOf(session,pending);
      if (pending == 0)
        PollingSession.applyStateOf(session,40003);
    }
  }
  
  /**
   * The pending polling request.
   */
  final PollingSession session;
  
  private final ProxyHttpTest controller;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.

  ConnectTask(PollingSession session,ProxyHttpTest controller)
  {
    this.session = session;
    this.controller = controller;
  }
  
  //--------------------------------------------------------------------------------------------
  
 }
