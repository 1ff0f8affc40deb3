/*
 * Checkable that wraps each handler it receives in a new WrappedChannel over the target before
 * passing it to the delegate, and reports readiness as the delegate's receiver readiness.
 */
package prirono;

public class ForwardingListener
  implements
    Checkable
{
  final WrappedChannel target;

  private final SessionListener delegate;

  ForwardingListener(
    final WrappedChannel target,
    final SessionListener delegate)
  {
    this.target = target;
    this.delegate = delegate;
  }

  @Override
  public void
    onResult(
      final PeerHandler handler)
  {
    delegate.onResult(new WrappedChannel(handler, target, null));
  }

  @Override
  public boolean
    isReady6()
  {
    return ChannelListener.isReceiverReady(delegate);
  }
}
