/*
 * A listener channel that records its IntercomAddress, binds itself on the host at that address's
 * port and then asks the host to register, both during construction and in that order.
 */
package prirono;

public class ContextChannel extends ChannelListener
{
    final IntercomAddress owner8;

    ContextChannel(IntercomAddress addr, Program sched, 
        StreamFactory2 node, IntercomHost svc)
    {
        super(sched, node);
        owner8 = addr;
        svc.bindListener(addr.port, this);
        register(svc);
    }

    /**
     * The host registers itself with its scope's registry, once.
     */
    private void register(IntercomHost svc)
    {
        svc.register();
    }
}
