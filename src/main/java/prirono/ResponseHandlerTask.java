package prirono;

import prirono.util.RingBuffer;

/**
 * Runs when the two-byte prefix of an accepted channel has been read (or the read gave up): the
 * channel goes to the binder registered under that prefix, with the bytes read past the prefix.
 * A failed read or an unknown prefix closes the channel.
 */
public class ResponseHandlerTask implements Runnable {
    final PrefixBinding owner;
    private final BufferedStream block;
    private final ChannelHandler channel;
    private final int sentPrefix;

    @Override
    public void run() {
        final RingBuffer data = this.block.getBuffer();
        if (!this.block.isConnected() || data == null || data.length() < 2) {
            Log2.log((Object) ("prefix read failed on " + this.channel), 15, "{%]ZSx");
            this.channel.close();
            return;
        }
        final int index = data.getUnsignedShortAt(0);
        data.skip(2);
        final CompletableChannel target;
        synchronized (PrefixBinding.lockOf(this.owner)) {
            target = (CompletableChannel) PrefixBinding.bindingMap(this.owner).transform(new Short((short) index));
        }
        if (target == null) {
            Log2.log((Object) ("no binding for prefix " + index + " (sent " + this.sentPrefix + ") at " + PrefixBinding.prefixOf(this.owner)), 15, "{%]ZSx");
            this.channel.close();
            return;
        }
        target.accept(data, this.channel);
    }

    ResponseHandlerTask(PrefixBinding owner, BufferedStream block, ChannelHandler channel, int sentPrefix) {
        this.owner = owner;
        this.block = block;
        this.channel = channel;
        this.sentPrefix = sentPrefix;
    }
}
