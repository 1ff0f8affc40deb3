package prirono;

public class CompletionTask implements Runnable {

    final ManagedSession owner;

    private final ResultHandler4 result;

    CompletionTask(ManagedSession session, ResultHandler4 result) {
        owner = session;

        this.result = result;
    }


    @Override
    public void run() {
        // A result that is not stopped is logged and passed to onFailure as a StateReader. A stopped
        // one supplies the new channel.
        if (!result.isConnected()) {
            Object message = "{%]Ykt" + result.describe();
            Log2.log(message, 15, "{%]rdY");
            ManagedSession.onFailure(owner, (StateReader) result);
        } else {
            ManagedSession.setChannel(owner, result.getResult());

            // The handler and status listener are wired before onReady, so the channel is hooked
            // up when the session reports ready.
            ManagedSession.getChannel(owner).setHandler((Listener) owner);
            ManagedSession.setStatusListener(owner, (StatusListener2) ManagedSession.getChannel(owner));
            ManagedSession.onReady(owner);
        }

    }
}
