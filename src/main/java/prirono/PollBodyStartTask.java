package prirono;

public class PollBodyStartTask implements Runnable
{
    final PollingReader owner;


    @Override
    public void run()
    {
        // The poller is started before its state is used for connect.
        PollingReader.getPoller(this.owner).start();
        PollingReader.setState(this.owner, PeerSession.getBufferSizes(PollingReader
            .getOwner(this.owner)).createContent(DataReader.sourceOf((DataReader) PollingReader.getPoller(this.owner)),
            PollingReader.getPoller(this.owner).getCacheEntry().getContentLength()));
        // The ready task is attached before dispatch and start, so events from starting reach it.
        PollingReader.getState(this.owner).submit(PollingReader.getReadyTask(this.owner));
        PollingReader.dispatchNode(this.owner, (StatusListener2) PollingReader
            .getState(this.owner));
        PollingReader.getState(this.owner).start();
    }

    PollBodyStartTask(PollingReader reader)
    {
        this.owner = reader;
    }
}
