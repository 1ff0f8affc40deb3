package prirono;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.spi.AbstractSelectableChannel;

public abstract class ChannelEndpoint extends LoggedObject implements TunnelConnection {

    /**
     * A null channel is skipped; close failures are only logged.
     */
    public void dispose() {
        try {
            AbstractSelectableChannel chan = getChannel();
            if (chan != null) {
                chan.close();
            }
        } catch (IOException e) {
            Log2.log((Object) ("{%]YTS" + e), (String) null, 138, "{%]Dos");
        }
    }

    /**
     * Registered with no interest ops, so nothing is selected until interest is set. A closed
     * channel yields null. loop must be a SelectorLoop.
     */
    public final AbstractTask connect(SelectorBase loop) {
        SelectorKeyHandler key = null;
        try {
            key = new SelectorKeyHandler(this, loop, getChannel().register(((SelectorLoop) loop).selector, 0));
        } catch (ClosedChannelException e) {
        }
        return key;
    }

    /**
     * A closed channel is ignored silently; other IO errors are only logged.
     */
    public final void setBlocking(boolean blocking) {
        try {
            getChannel().configureBlocking(blocking);
        } catch (ClosedChannelException e) {
        } catch (IOException e) {
            Log2.log((Object) ("{%]G6B" + e), (String) null, 138, "{%]Dos");
        }
    }

    abstract AbstractSelectableChannel getChannel();
}
