package prirono;

public class HostLookupResultTask implements Runnable
{
  final SessionFlushTask owner;
  private final SourceList request;
  private final HostPort target;

  public void run()
  {
    // On a closed session nothing happens, and the attempt count is not decremented.
    if( !SessionFlushTask.getSession(this.owner).isInProgress()) {
      if( this.request.isConnected())
      {
        IpAddress[] addrs = this.request.getAll();
        if( ReconnectableSession.isEnabled()) {
          Log2.log("{%]HMw" + this.target.getHost() + "{%]dzd" + prirono.util.StringFormat.objectArrayToString(addrs) + "{%]5Iz", 15, "{%]6Bm");
        }
        // At most the first 3 resolved addresses are checked. Each one found in the pending queue
        // is passed to every request callback.
        for( int i = 0; i < Math.min(3, addrs.length); ++i) {
          HostPort2 key = new HostPort2(addrs[i], this.target.getPort());
          if( ReconnectableSession.getItems(SessionFlushTask.getSession(this.owner)).add(key)) {
            prirono.collections.util.CollectionCursor it = ReconnectableSession.getListeners(SessionFlushTask.getSession(this.owner)).iterator2();
            while( it.hasNext()) {
              ((ObjectCallback) it.next()).accept(key);
            }
          }
        }
      }
      else {
        // A failed resolve is logged but still counts as a finished attempt below.
        Log2.log("{%]oTC" + this.target + "{%]fB7" + this.request.describe(), 15, "{%]6Bm");
      }
      ReconnectableSession session = SessionFlushTask.getSession(this.owner);
      // This is a countdown over outstanding resolves. With 2 pending, the connector is dispatched
      // when the second completes, and only when the count hits exactly 0.
      int nAttempts = ReconnectableSession.getAttempts(session) - 1;
      ReconnectableSession.setAttempts(session, nAttempts);

      if( nAttempts == 0)
        ReconnectableSession.reportFailure(SessionFlushTask.getSession(this.owner), 40001);
    }
  }

  HostLookupResultTask(SessionFlushTask owner, SourceList request, HostPort target) {
    this.owner = owner;
    this.request = request;
    this.target = target;
  }


}
