package prirono;

public class TransferLoop implements Stoppable {
    final BufferedStream owner;

    @Override
    public void onReadyToRead() {
        // Keeps reading until the offset reaches zero, the source yields nothing or ends, or the
        // owner fails.
        do {
            int count = BufferedStream.getSource(this.owner).readLimited(BufferedStream.bufferOf(this.owner), BufferedStream.getLimit(this.owner));
            if(count < 0) {
                // A negative count means end of input and reports 40103.
                BufferedStream.terminate(this.owner, 40103);
                return;
            }

            if(count == 0) {
                // An empty read ends this step. 40001 is reported only if nothing remains.
                if(BufferedStream.getOffset(this.owner) <= 0) {
                    BufferedStream.terminate(this.owner, 40001);
                }

                return;
            }

            BufferedStream stream = this.owner;
            // Offset and limit both drop by the count read. For example, offset 100 and limit 50
            // with 30 read become 70 and 20.
            BufferedStream.setOffset(stream, BufferedStream.getOffset(stream) - count);
            stream = this.owner;
            BufferedStream.setLimit(stream, BufferedStream.getLimit(stream) - count);
            this.owner.onEmpty();
            if(BufferedStream.getOffset(this.owner) <= 0) {
                BufferedStream.terminate(this.owner, 40001);
                return;
            }
        } while(!this.owner.isFailure());

    }

    TransferLoop(BufferedStream owner) {
        this.owner = owner;
    }
}
