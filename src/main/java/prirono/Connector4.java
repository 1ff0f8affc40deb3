/*
 * Accepts a ring buffer of input together with the channel handler for it.
 */
package prirono;

import prirono.util.RingBuffer;

public interface Connector4 {

    public void accept(RingBuffer input, ChannelHandler handler);

}
