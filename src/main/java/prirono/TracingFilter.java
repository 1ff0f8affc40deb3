/*
 * Wraps a ValueValidator so that the wrapped channel's cipher writes into the sink before the
 * delegate validates, and the delegate's result is returned unchanged. Equality and hash code
 * depend only on the delegate, so filters on different channels with equal delegates compare
 * equal. toString puts the delegate in parentheses.
 */
package prirono;

import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public final class TracingFilter
implements ValueValidator {
    final WrappedChannel wrapped;
    private final ValueValidator delegate;

    @Override
    public int hashCode() {
        return this.delegate.hashCode();
    }

    @Override
    public boolean validate(ByteSink sink, boolean flag, RingBuffer buffer) throws LocatedException {
        WrappedChannel.cipherOf(this.wrapped).writeTo(sink);
        return this.delegate.validate(sink, flag, buffer);
    }

    @Override
    public String toString() {
        return new StringBuilder("(").append(this.delegate).append(")").toString();
    }

    TracingFilter(WrappedChannel wrapped, ValueValidator delegate) {
        this.wrapped = wrapped;
        this.delegate = delegate;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TracingFilter && this.delegate.equals(((TracingFilter)other).delegate);
    }
}
