package prirono;

import prirono.client.ClientLog;

public class ProxyTestConnectedTask implements Runnable {
    ProxyTestConnectedTask(ProxyHttpTest owner, ResultFuture job, HostPort2 node, Runnable tx) {
      this.owner = owner;
      this.job = job;
      this.node = node;
      this.callback = tx;
    }

    final ProxyHttpTest owner;
    private final ResultFuture job;
    private final HostPort2 node;
    private final Runnable callback;
    @Override
    public void run() {
      ProxyHttpTest.setOwner(this.owner, this.job.getResultChannel());
      // Only direct connections add their address to the pending set. A loopback address is
      // swapped for the translated node address when a translation exists.
      if (ProxyHttpTest.isDirect(this.owner)) {
        // ONLY remember direct connections
        final HostPort2 target = ProxyHttpTest.getOwner(this.owner).getTransport().getHostPort();
        if (ProxyHttpTest.isDebug(this.owner)) {
          Log2.log((Object)("{%]xXU"+this.job.getSource()+"{%]ydH"+target),20,"{%]h34");
        }
        final IpAddress orig = target.getAddress();
        IpAddress addr;
        if (orig.isLoopback() && (addr = ClientLog.getSettings().resolveSession(this.node.getAddress())) != null) {
          Log2.log((Object)("{%]pjj"+orig+"{%]3dF"+addr),15,"{%]h34");
        } 
        else {
          addr = orig;
        } 
        this.owner.timer.getConnectionContext().pending.add(addr);
      } 
      // The callback runs last, after the state value is set and the session accepted.
      ProxyHttpTest.getOwner(this.owner).setOption(6, Integer.valueOf(0));
      ProxyHttpTest.acceptSession(this.owner, (StatusListener2)ProxyHttpTest.getOwner(this.owner));
      this.callback.run();
    }
  }
