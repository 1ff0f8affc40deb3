package prirono;

import prirono.collections.util.IndexedCollection;
import prirono.collections.util.RingDeque;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/**
 * A FIFO of pending connection inputs. Each entry is either a buffer, or a null marker followed by
 * a reader.
 */
public final class BufferQueue
{
    private final RingDeque items = new RingDeque();

    public boolean offer(ByteReader reader,
                         boolean hasBuffer,
                         RingBuffer buffer)
    {
        // Without a buffer, a slice of 20 is taken from the reader. If that yields null, the
        // reader itself is queued.
        if (!hasBuffer) buffer = reader.readSlice(20);
        if (buffer != null)
        {
            this.items.add(buffer);
        }
        else
        {
            // a null marker means the next entry is the reader itself
            this.items.add(null);
            this.items.add(reader);
        }
        // Returns hasBuffer unchanged, whichever branch ran.
        return hasBuffer;
    }

    public boolean drainInto(ConnectionManager manager,
                             boolean checkRunning)
    {
        while (!this.items.isEmpty())
        {
            // With checkRunning set, draining stops with false as soon as the manager stops. The
            // remaining entries stay queued.
            if ((checkRunning) && (!manager.isRunning()))
            {
                return false;
            }
            RingBuffer buffer = (RingBuffer) this.items.removeFirst();
            if (buffer != null)
            {
                manager.write(buffer, true, buffer);
            }
            else
            {
                // A null marker and its reader are removed together, so the pair is never split.
                manager.write((ByteReader) this.items.removeFirst(), true, null);
            }
        }
        return true;
    }

    /**
     * Hands every queued entry to the manager, as drainInto does.
     */
    public boolean setReady(ConnectionManager manager, boolean checkRunning)
    {
        return this.drainInto(manager, checkRunning);
    }

    /**
     * Ready when nothing is left to send.
     */
    public boolean isReady()
    {
        return this.isEmpty();
    }

    /**
     * Takes over the source's entries after its own.
     */
    public void attach(BufferQueue source)
    {
        source.moveTo(this);
    }

    public boolean isEmpty()
    {
        return this.items.isEmpty();
    }

    public void clear()
    {
        this.items.clear();
    }

    public void moveTo(BufferQueue target)
    {
        // Entries go after the target's existing ones, then this queue is emptied.
        target.items.addAllFrom((IndexedCollection) this.items);
        this.items.clear();
    }

    /**
     * A marker and its reader count as two entries.
     */
    public int size()
    {
        return this.items.size();
    }
}
