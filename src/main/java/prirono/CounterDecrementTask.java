package prirono;

public class CounterDecrementTask implements Runnable {
    final ChannelManager owner;

    @Override
    public void run() {
        // Counts down the owner's counter. Only the run that brings it to zero reports 40001; for
        // example, 1→0 fires and 2→1 does not.
        ChannelManager manager = this.owner;
        int remaining = ChannelManager.getCounter(manager) - 1;
        ChannelManager.setCounter(manager, remaining);
        if(remaining == 0) {
            ChannelManager.applyStateOf(this.owner, 40001);
        }

    }

    CounterDecrementTask(ChannelManager owner) {
        this.owner = owner;
    }
}
