/*
 * Runs a 24-byte handshake over a channel resolved at construction. setup writes a constant int
 * and a random non-zero nonce into the ring buffer and registers as write handler. reload passes
 * the buffer to the endpoint and, once it is empty, swaps to read handling. onReadyToRead collects
 * exactly 24 bytes, checks the leading int and the echoed nonce, then records timing from two
 * longs. Failures become state codes, and the static helpers expose the sender, setup, sink and
 * result adoption to the package.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfInputException;
import prirono.util.BinaryUtil;
import prirono.util.RingBuffer;

public final class HandshakeReader extends TimedRequest implements
        Stoppable, Reloadable {

    private long lastTime = 0;
    private long startTime;
  
    private final RingBuffer    buffer = new RingBuffer(24);
    private ChannelHandler endpoint;
    
    @Override
    public void onReadyToRead() {
        // Stamped only when bytes arrive into an empty buffer, so lastTime marks when the reply
        // began, not when it completed.
        if (buffer.isEmpty()) lastTime = currentTime();

        try {
            // Asks only for the bytes still missing from 24, so a read never runs past the reply;
            // -1 means the stream ended.
            if (endpoint.readLimited(buffer, 24 - buffer.length()) == -1) {
                applyState(40103);
            } else if (buffer.length() == 24) {
                // Read handling stops before parsing, whatever the outcome of the checks.
                endpoint.clearReadHandler((Stoppable) this);
                int initialId = buffer.readInt();
                if (initialId != -1056149483) {
                    Log2.log((Object) (key + "{%]GSb" + initialId), 12, "{%]GZg");
                    applyState(40104);
                } else {
                    int loginId_ = buffer.readInt();
                    // The reply must carry this reader's nonce XOR-ed with the same constant the
                    // request began with. Any other value fails with the same state as a bad
                    // leading int.
                    if (loginId_ != (nonce ^ 0xc70c10c)) {
                        Log2.log((Object) (key + "{%]L/d" + nonce + "{%]qxX" + loginId_), 12, "{%]GZg");
                        applyState(40104);
                    } else {
                        long sent_ = buffer.readLong();
                        long arrival_ = buffer.readLong();
                        // Passes the two longs from the peer together with the local write time
                        // and the first-byte time.
                        recordTiming(startTime, sent_, arrival_, lastTime);
                    }
                }
            }
        } catch (EndOfInputException e_) {
            applyState(40040);
        }
    }

    @Override
    public void reload() {

        // Reset on every reload, so after partial writes it holds the time of the last write
        // attempt.
        startTime = currentTime();

        endpoint.read((ByteReader) buffer);
        // Only a fully consumed buffer ends the write phase; a partial write waits for the next
        // reload.
        if (buffer.isEmpty()) {
            endpoint.clearWriteHandler((Reloadable) this);
            endpoint.setReadHandler((Stoppable) this);
        }
    }

    private void setup() {

        endpoint = sender.getResultChannel();
        attach(endpoint);
        
        buffer.writeInt(0xC70C10C);
        buffer.writeInt(nonce);

        endpoint.getOption(2, Boolean.TRUE);
        endpoint.setWriteHandler((Reloadable) this);
    }

    @Override
    protected final void begin() {
        sender.submit(new ReconnectTask(this));
    }

    private final ResultFuture sender;
    private final int nonce;
    
    HandshakeReader(RetryingConnector connector_, ContainerNode remote_,
            ConnectionType auth_) {
        super(connector_, remote_, auth_);
        sender = remote_.resolve(timer.getConnectionContext(), auth_);
        attach(sender);

        int nonce_;
        do {
            nonce_ = BinaryUtil.random.nextInt();
        } while (nonce_ == 0);
        nonce = nonce_;
    }

    static ResultFuture getChannel(HandshakeReader reader) {
        return reader.sender;
    }

    static void setupOf(HandshakeReader reader) {
        reader.setup();
    }

    /**
     * The reader itself follows its channel's future.
     */
    static StatusListener2 getSinkOf(HandshakeReader reader) {
        return reader;
    }

    static boolean handleResult(HandshakeReader reader, StateReader result, String name) {
        return reader.adoptResult(result, name);
    }
}
