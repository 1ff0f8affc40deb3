package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;

public final class ServerPool extends SequentialTaskRunner {
   /**
    * Returns the list for this host, creating and starting it on first request. Later calls with
    * the same host get that same list.
    */
   public SourceList getOrCreate(String host) {
     if(prirono.client.ClientLog.isEnabled()) {
       Log2.log((Object) ("{%]BXW"+host+"{%]ZAR"),15,"{%]OhI");
     }
     
     SourceList list = (SourceList) sessions.transform(host);
     if(list == null) {
       sessions.put(host,list = new SourceList(timer,host));
       list.start();
     }
     return list;
   }

  @Override
  protected void onShutdown() {
    super.onShutdown();
    // Each list is shut down with this pool's error code, after the base shutdown has run.
    BidirectionalIterator i = sessions.last();
    while(i.hasNext()) {
      ((SourceList) i.nextValue()).applyState(getStateCode());
    }
  }

  public SourceList getOrCreate(HostPort hi) {
    return getOrCreate(hi.getHost());
  }

  private final ObjectHashMap sessions = new ObjectHashMap();
  public ServerPool(Program sched) {
    super(sched);
  }

}
