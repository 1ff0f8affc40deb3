package prirono;

/**
 * Passes each resulting peer handler to the sub-channel.
 */
public class SubChannelPeerListener implements SessionListener
{
    final SubChannel target;

    SubChannelPeerListener(SubChannel target)
    {
        this.target = target;
    }

    @Override
    public void onResult(PeerHandler conn)
    {
        this.target.handlePeer(conn);
    }
}
