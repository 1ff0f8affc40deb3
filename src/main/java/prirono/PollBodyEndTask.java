package prirono;

public class PollBodyEndTask implements Runnable {

  public void run()
  {
    // An unready poller gets the error task queued and flushed before the connection is checked.
    if (!(owner.getPoller().hasEnded())) {
      (owner.getPoller()).submit(owner.getErrorTask());
      (owner.getPoller()).close();
    }
    if ((owner.getHandler()).isConnected()) owner.startRequest();
    else {
      Log2.log((Object)("{%]Jq2" + (owner.getHandler()).getLabel()),10,"{%]kIw");
      owner.dispatch((StatusListener2)owner.getHandler());
    }
  }

  PollBodyEndTask(final PollingReader s) { owner = s; }

  final PollingReader owner;
  }
