/*
 * A long counter whose getAndSet, addAndGet, increment and getValue each lock on the counter
 * itself, so a read-modify-write such as increment happens as one step for other callers using
 * these methods.
 */
package prirono.util;

import prirono.Monitor;

public final class LongCounter extends Monitor
{
    private long value;

    public LongCounter()
    {
        this.value = 0;
    }

    public LongCounter(final long value)
    {
        this.value = value;
    }

    /**
     * Returns the value held before the swap; the read and the write happen under the same lock.
     */
    public long getAndSet(final long newValue)
    {
        synchronized (this)
        {
            final long oldValue = this.value;
            this.value = newValue;
            return oldValue;
        }
    }

    public long addAndGet(final long increaseValue)
    {
        synchronized (this)
        {
            return this.value += increaseValue;
        }
    }

    public long increment()
    {
        synchronized (this)
        {
            return ++this.value;
        }
    }

    public long getValue()
    {
        synchronized (this)
        {
            return this.value;
        }
    }

    public String toString()
    {
        return String.valueOf(this.value);
    }
}
