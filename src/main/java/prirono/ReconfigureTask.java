package prirono;

public class ReconfigureTask implements Runnable
{
    final SplitStream owner;
    private final Listener2[] upcalls;
    private final SourceSlot[] hooks;
    private final ChannelListener sink;

    @Override
    public void run()
    {
        // Works on clones so the owner's arrays stay untouched. A new SplitStream is built only if
        // some child changed.
        TransportDescriptor[] childKeys = (TransportDescriptor[]) this.owner.childKeys.clone();
        ContainerNode[] children = (ContainerNode[]) this.owner.children.clone();
        boolean changed = false;
        for (int j = 0; j < this.owner.children.length; j++)
        {
            // upcalls must cover every child, and each state must be a PrefixStream.
            PrefixStream result = (PrefixStream) this.upcalls[j].getState();
            if (result.inner != this.owner.children[j])
            {
                changed = true;
                children[j] = result.inner;
                childKeys[j] = new TransportDescriptor(result.inner, this.owner.childKeys[j]);
            }
        }
        // The slots are filled even when nothing changed.
        SourceSlot.fillSlots(childKeys, this.hooks);
        if (changed)
        {
            SplitStream split = new SplitStream(children, childKeys, this.owner.attributes, null);
            this.sink.onReconfigured(split);
        }
    }

    ReconfigureTask(SplitStream owner, Listener2[] upcalls, SourceSlot[] hooks, ChannelListener sink)
    {
        this.owner = owner;
        this.upcalls = upcalls;
        this.hooks = hooks;
        this.sink = sink;
    }
}
