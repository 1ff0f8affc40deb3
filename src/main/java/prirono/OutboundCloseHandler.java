package prirono;

import javax.net.ssl.SSLException;

import prirono.util.ByteReader;

public class OutboundCloseHandler implements Reloadable {
    final SslStreamChannel owner;

    @Override
    public void reload() {
        // Consumes the outbound data, reads with null, requires the engine to be done, then
        // releases the reader. Only an SSLException leads to code 40102.
        try {
            owner.reader.consume(SslStreamChannel.outboundOf(owner));

            owner.engine.wrapInto((ByteReader) null);
            Preconditions.checkArgument(owner.engine.isOutboundDone());

            owner.reader.release();
        } catch (SSLException e) {
            SslStreamChannel.failWithCode(owner, 40102);
        }
    }

    /**
     * Runs the close handling now instead of as the reader's callback.
     */
    void fire() {
        reload();
    }

    OutboundCloseHandler(SslStreamChannel i) {
        owner = i;
    }
}
