package prirono;

public class DispatchTask implements Runnable {
    final AbstractSession3 channel;
    private final KeyedValue error;

    @Override
    public void run() {
        // The status is applied only while the channel is still running; a late task is dropped.
        if(channel.isInProgress()) {
            channel.setState(error);
        }

    }

    DispatchTask(AbstractSession3 channel, KeyedValue error) {
        this.channel = channel;
        this.error = error;
    }
}
