package prirono;

/**
 * Wake task of a BufferedPacketStream: runs its handlers until no handler moves bytes.
 */
final class BufferedPacketSignal extends DelayedTask {
    final BufferedPacketStream owner;

    BufferedPacketSignal(BufferedPacketStream owner, TaskQueue3 queue) {
        super(queue);
        this.owner = owner;
    }

    @Override
    protected void execute() {
        // Readers run while data or the end is buffered; writers while the peer stream runs.
        while (owner.drainWhile(BufferedPacketStream.hasDataOrEofOf(owner), owner.stream.isRunning()))
            ;
    }
}
