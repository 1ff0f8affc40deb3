package prirono;

/**
 * Connects the inner channel of a keyed request when no pooled connection fits it. The
 * connection it gets becomes the initiator side of a MultiSlotChannel, pooled under the
 * connection's address, where the keyed request finds it when it resolves again.
 */
public final class ForwardChannel extends ConnectionAttempt
{
    final KeyedRequest owner;

    ForwardChannel(KeyedRequest owner, ConnectionAttempt parent, ChannelAddress inner,
            ConnectionContext context, ConnectionType type)
    {
        super(parent, inner, context, type);
        this.owner = owner;
    }

    @Override
    protected void onConnected(FramedChannel channel)
    {
        MultiSlotChannel pooled = new MultiSlotChannel(context, channel);
        // The pool is changed only while holding the group's lock, as the keyed request reads it.
        synchronized (group.errorTag) {
            group.pending.put(channel.getRequest(), pooled);
        }
    }
}
