package prirono;

public class DispatchTask implements Runnable {
    final SocketResultBase channel;
    private final KeyedValue error;

    @Override
    public void run() {
        // The status is applied only while the channel is still running; a late task is dropped.
        if(channel.isInProgress()) {
            channel.setState(error);
        }

    }

    DispatchTask(SocketResultBase channel, KeyedValue error) {
        this.channel = channel;
        this.error = error;
    }
}
