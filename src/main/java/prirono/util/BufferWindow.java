package prirono.util;

import java.nio.ByteBuffer;

import prirono.CipherException;
import prirono.Preconditions;

/**
 * Hands out a {@link ByteBuffer} over the free space of a {@link RingBuffer},
 * and claims the bytes written into it on {@link #release}.
 */
public final class BufferWindow
{
    /**
     * getBuffer and release must strictly alternate; each one checks this flag.
     */
    private boolean inUse;
    
    private final int size;
    
    /**
     * Whether {@link #source} has already been handed in again.
     */
    private boolean reused;
    

    private RingBuffer source;    
    private int offset;
    private ByteBuffer buffer;

    public BufferWindow(final int windowSize)
    {
        this.size = windowSize;
    }

    public ByteBuffer getBuffer(final RingBuffer ringBuffer)
    {
        Preconditions.checkArgument(ringBuffer != null);
        Preconditions.checkArgument(!this.inUse);
        this.inUse = true;

        // The first time the same RingBuffer comes back, make its array at
        // least twice the window size.
        if (this.source == ringBuffer)
        {
            if (!this.reused)
            {
                this.reused = true;
                // extraNeeded is the gap from the current length up to two windows. For example,
                // with size 4096 and length 1000 it is 7192.
                final int twice = this.size * 2;
                if (ringBuffer.array().length < twice)
                {
                    final int extraNeeded = (twice - ringBuffer.length());
                    ringBuffer.claim(extraNeeded);
                    ringBuffer.skip((long) extraNeeded);
                }
            }
        }
        else
        {
            this.source = ringBuffer;
            this.reused = false;
        }
        final int freeSpace = ringBuffer.array().length - ringBuffer.length();
        // needed is how far the free space falls short of one window. For example, an array of
        // 8192 holding 6000 bytes leaves 2192 free, so with size 4096 needed is 1904 and a whole
        // window is claimed.
        final int needed = this.size - freeSpace;
        if (needed > 0)
        {
            ringBuffer.claim(this.size);
            ringBuffer.skip((long) this.size);
        }

        // Use the space after the tail.  If the data does not start at the
        // head and too little space is left after the tail, compact first.
        int freeSize;
        // When the data is wrapped or starts at index 0, the free bytes are all of the array not
        // in use.
        if (ringBuffer.isWrapped() || ringBuffer.getHead() == 0)
        {
            freeSize = ringBuffer.array().length - ringBuffer.length();
        }
        else
        {
            freeSize = ringBuffer.array().length - ringBuffer.getTail();
            if (freeSize < this.size)
            {
                ringBuffer.compact();
                // After compaction the data must start at index 0 so that the space after the tail
                // is one contiguous run.
                Preconditions.checkArgument(ringBuffer.getHead() == 0);
                freeSize = ringBuffer.array().length - ringBuffer.getTail();
            }
        }
        this.offset = ringBuffer.getTail();
        // The buffer writes straight into the ring's array and its position starts at offset, so
        // release counts written bytes as position minus offset.
        return this.buffer = ByteBuffer.wrap(ringBuffer.array(), this.offset, freeSize);
    }

    public void release()
    {
        Preconditions.checkArgument(this.inUse);
        this.inUse = false;
        final byte[] backingArray = this.buffer.array();
        if (backingArray == this.source.array())
        {
            // Claim the bytes written into the buffer.
            final int length = this.buffer.position() - this.offset;
            this.source.claim(length);

            // Drop the buffer if fewer than {@link #size} bytes remain in it.
            if (this.buffer.remaining() < this.size)
            {
                this.buffer = null;
            }
        }
        else
        {
            throw new CipherException("This case needs to be covered somehow.");
        }
    }
}
