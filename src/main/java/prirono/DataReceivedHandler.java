package prirono;

import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

public class DataReceivedHandler implements Connector4 {
    final SplitSender owner;
    private final SourceSlot state;

    @Override
    public void accept(RingBuffer data, ChannelHandler channel) {
        // Data arriving on a channel that is not running is ignored.
        if(channel.isInProgress()) {
            int value;
            try {
                value = data.readInt();
            } catch (EndOfInputException e) {
                // Truncated input is rethrown unchecked.
                throw new RuntimeException(e);
            }

            // Keeps the largest value seen; for example, 3 then 2 leaves 3.
            if(this.state.requestGeneration < value) {
                this.state.requestGeneration = value;
            }

            this.owner.addFetch(this.state, value, data, channel);
        }
    }

    DataReceivedHandler(SplitSender owner, SourceSlot state) {
        this.owner = owner;
        this.state = state;
    }
}
