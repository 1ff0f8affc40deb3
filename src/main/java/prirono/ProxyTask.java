/*
 * A delayed task that, on execution, tells the SSL stream channel's reader it is readable.
 */
package prirono;

public class ProxyTask extends DelayedTask {

    @Override
    public void execute() {
        channel.reader.onReadable();
    }

    final SslStreamChannel channel;

    ProxyTask(SslStreamChannel channel_, TaskQueue3 queue_) {
        super(queue_);
        channel = channel_;
    }

}
