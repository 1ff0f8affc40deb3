package prirono;

public class ChannelFlushTask implements Runnable {

    public void run() {
        Log2.log((Object) "{%]fP6", 15, "{%]Zl8");
        // Each channel is flushed before it is released. The count comes from entriesOf, so
        // channelsOf must be at least that long.
        for (int i = 0; i < KeepAliveManager.entriesOf(owner).length; i++) {
            KeepAliveManager.channelsOf(owner)[i].flush();
            KeepAliveManager.channelsOf(owner)[i].release();
        }
    }

    final KeepAliveManager owner;

    ChannelFlushTask(KeepAliveManager owner) {
        this.owner = owner;
    }
}
