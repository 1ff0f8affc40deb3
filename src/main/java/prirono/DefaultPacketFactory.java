/*
 * Builds a new RingBufferCache on each call and ignores the program it is given.
 */
package prirono;

public class DefaultPacketFactory implements ServiceFactory {

    @Override
    public EventTarget create(final Program i) {
        return new RingBufferCache();
    }

    DefaultPacketFactory() {}

}
