/*
 * Delayed task for a ProxyTask2. It pumps until pump returns false, then sets write interest to
 * follow whether outbound data remains, and registers read interest once.
 */
package prirono;

public class ReadyCallback extends DelayedTask
{
  final ProxyTask2 parent;

  ReadyCallback(ProxyTask2 proxy, ForwardingChannel runner)
  {
    super(runner);
    this.parent = proxy;
  }

  @Override
  protected void execute()
  {
    // Keep pumping while data is still being moved.
    while (this.parent.pump(ProxyTask2.pendingOf(this.parent), this.parent.selector.selected()))
      ;
    if (this.parent.outbound != null)
      this.parent.selector.watchWritable((WritableHandler)this.parent);
    else
      this.parent.selector.unwatchWritable((WritableHandler)this.parent);
    // readRegistered prevents registering read interest twice. No read interest is registered
    // while there is no inbound side.
    if ((ProxyTask2.readRegisteredOf(this.parent)) || (this.parent.inbound == null))
      return;
    ProxyTask2.setReadRegistered(this.parent, true);
    this.parent.selector.watchReadable((ReadableHandler)this.parent);
  }
}
