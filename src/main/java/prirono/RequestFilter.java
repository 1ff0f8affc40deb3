package prirono;

import prirono.util.RingBuffer;

/**
 * Defines a hook that must be passed for a request header to be accepted.
 */
public interface RequestFilter {

    /**
     * Checks that a request header is valid.
     * 
     * @param out
     *        the packet buffer
     * @param request
     *        the ring-buffer that contains the request
     * @param header
     *        the index of the header to validate
     * @param ctx
     *        the caller's context
     *
     * @return true, if the request can be accepted, false otherwise
     */
    boolean accept(PacketBuffer out, RingBuffer request, int header, Object ctx);
}
