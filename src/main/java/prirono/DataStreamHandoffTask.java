package prirono;

public class DataStreamHandoffTask implements Runnable {

    @Override
    public void run() {
        // Hands off only while the task is open; a closed one is ignored. The target must also be
        // a StateReader.
        if (!target.isInProgress()) {
            HttpTunnelChannel.attachHandoff(StreamStarter.getOwner(owner), (StatusListener2) target);
        }
    }

    DataStreamHandoffTask(final StreamStarter _owner, final DataStreamTask _closeable) {
        owner = _owner;
        target = _closeable;
    }

    final StreamStarter owner;

    private final DataStreamTask target;

}
