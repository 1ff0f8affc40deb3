package prirono;

import prirono.util.BinaryUtil;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

/**
 * Asks a timeserver over HTTP: the 8-byte greeting of {@link HandshakeReader} (the constant and
 * the nonce) goes out as the body of a POST, and the body of the answer is the same 24-byte reply.
 */
public final class ChallengeRequest extends TimedRequest implements Runnable {

    private final HttpEndpoint endpoint;
    private final ConnectionType type;
    private final int nonce;
    private long startTime;
    private SizedCache reader;

    ChallengeRequest(RetryingConnector connector, HttpEndpoint endpoint, ConnectionType type) {
        super(connector, endpoint, type);
        this.endpoint = endpoint;
        this.type = type;

        // The nonce is never zero.
        int nonce_;
        do {
            nonce_ = BinaryUtil.random.nextInt();
        } while (nonce_ == 0);
        nonce = nonce_;
    }

    @Override
    protected void begin() {
        final RingBuffer greeting = new RingBuffer(8);
        greeting.writeInt(0xC70C10C);
        greeting.writeInt(nonce);

        final HttpRequestHeader request = new HttpRequestHeader("POST", endpoint.path, "HTTP/1.1");
        request.addHeader("Cache-Control", "no-cache");
        request.setBody(greeting.toByteArray());

        startTime = currentTime();
        reader = endpoint.connect(timer.getConnectionContext(), type, request);
        attach(reader);
        reader.submit(this);
        reader.start();
    }

    /**
     * Runs when the answer has been read: checks it like {@link HandshakeReader} and records the
     * timing.
     */
    @Override
    public void run() {
        final long arrival = currentTime();
        if (hasEnded()) {
            return;
        }
        final HttpResponse response = reader.getCacheEntry();
        if (response == null || response.getStatusCode() != 200) {
            Log2.log((Object) (key + " " + response), 12, "{%]GZg");
            applyState(40104);
            return;
        }
        final RingBuffer buffer = new RingBuffer(24);
        buffer.appendFrom(response.getBodyStream());
        try {
            if (buffer.readInt() != -1056149483) {
                applyState(40104);
            } else if (buffer.readInt() != (nonce ^ 0xc70c10c)) {
                applyState(40104);
            } else {
                final long sent_ = buffer.readLong();
                final long arrival_ = buffer.readLong();
                recordTiming(startTime, sent_, arrival_, arrival);
            }
        } catch (EndOfInputException e_) {
            applyState(40040);
        }
    }
}
