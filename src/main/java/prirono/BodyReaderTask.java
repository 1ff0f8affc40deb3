package prirono;

import prirono.util.ByteData;
import prirono.util.RingBuffer;

public class BodyReaderTask implements Runnable {
    final ServerHttpExchange owner;

    private final BufferedStream stream;
    private final int expectedLength;
    private final RingBuffer data;
    private final MessageListener finisher;

    @Override
    public void run() {
        // If exactly expectedLength bytes arrived, the data becomes the body and the listener is
        // notified. A completed stream of another length fails with 413. Otherwise the exchange
        // handles the stream again.
        if (stream.length() == expectedLength) {
            ServerHttpExchange.requestOf(owner).setBodyObject(data);
            // Zero content length marks the body as fully consumed.
            owner.contentLength = 0L;
            finisher.onMessage(owner);
        } else if (stream.isComplete()) {
            Log2.log((Object) ("{%]lr2" + owner
                            + "{%]I3c" + data.length()
                            + "{%]URz"), 12, "{%]/rw");

            owner.fail(413);
        } else {
            Log2.log((Object) ("{%]h+2" + owner
                            + "{%]cXx" + stream.getLabel()), 12,
                    "{%]/rw");
            ServerHttpExchange.handle(owner, stream, "body reader");
        }
    }

    BodyReaderTask(ServerHttpExchange h1, BufferedStream t1, int i,
            RingBuffer h1b, MessageListener c) {
        owner = h1;
        stream = t1;
        expectedLength = i;
        data = h1b;
        finisher = c;
    }

}
