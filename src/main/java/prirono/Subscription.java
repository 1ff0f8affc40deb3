/*
 * Base for subscriptions to a Program channel, holding an int index and a handler that withHandler
 * sets only once.
 */
package prirono;

public abstract class Subscription {

    public final Subscription withHandler(final StateReader callback) {
        // Later calls keep the first handler.
        if (handler == null) this.handler = callback;
        return this;
    }


    public Subscription(final Program channel, final int flags) {
        this.channel = channel;
        index = flags;
    }


    public final Program channel;
    public final int index;
    protected StateReader handler;
}
