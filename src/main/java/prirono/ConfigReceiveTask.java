package prirono;

public class ConfigReceiveTask implements Runnable {

    final ConfigRequest owner;


    @Override
    public void run() {
        if (ConfigRequest.isDebugLogging()) {
            ConfigRequest.logTo(owner, "receiveData executed: " + ConfigRequest.describe(owner));
            ConfigRequest.logTo(owner, "channel.getReasonString(): " + ConfigRequest.getChannel(owner).getLabel());
        }
        // Only a channel this request owns is prepared here.
        if (ConfigRequest.getOwnsChannel(owner)) ConfigRequest.getChannel(owner).prepare();
        final TaskHolder readResult = new TaskHolder();
        readResult.handle = new BufferedStream(ConfigRequest.getChannel(owner), 1, 9999);
        readResult.task = new ReadRetryTask(this, readResult);
        ConfigRequest.sendAndRun(owner, readResult.handle, readResult.task);
        // The status logger is attached only in debug mode, after sendAndRun has been called.
        if (ConfigRequest.isDebugLogging()) readResult.handle.addCallback(new ReadResultLogTask(this, readResult));
    }

    ConfigReceiveTask(ConfigRequest owner) {
        this.owner = owner;
    }

    static ConfigRequest getOwner(ConfigReceiveTask task) {
        return task.owner;
    }
}
