/*
 * Holds an optional string payload that writeValueTo emits as a TextResult only after set or
 * setPayload has run. The flag lets a payload explicitly set to null still be written. Any status
 * outcome marks the slot done.
 */
package prirono;

import prirono.util.RingBuffer;

public final class MessageSlot extends CounterSetter implements Tag {

    public boolean hasPayload = false;

    public String payload = null;

    @Override
    public void onStatus(final Outcome _r) {
        markDone();
    }

    public void setPayload(final String s) {
        hasPayload = true;
        payload = s;
    }

    public void set(final String s) {
        setPayload(s);
    }

    MessageSlot(final long _reqId, final HostName _handler, final SessionClockFactory _source, final Object[] _buffers) {
        super(_reqId, _handler, _source, _buffers);
    }

    @Override
    void writeValueTo(final Emitter collector) {
        if (hasPayload) {
            collector.write(target, new TextResult(options, payload));
        }
    }

}
