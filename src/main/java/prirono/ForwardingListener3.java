package prirono;

/**
 * Passes each resulting peer handler to the sub-channel.
 */
public class ForwardingListener3 implements SessionListener
{
    final SubChannel target;

    ForwardingListener3(SubChannel target)
    {
        this.target = target;
    }

    @Override
    public void onResult(PeerHandler conn)
    {
        this.target.handlePeer(conn);
    }
}
