/*
 * Reads from a StreamSession's source into its buffer and feeds the bytes to the session core,
 * setting the session state when the stream ends or fails. While the session is flagged, header
 * bytes go to the core one at a time until it has a decoder, so no body byte is read as part of
 * the header. After that, each read takes at most 32768 bytes, or the core's remaining count if
 * that is smaller. Each read's byte count is reported to the callback when one is set.
 */
package prirono;

import prirono.util.LocatedException;

public class StreamReader implements Stoppable {

    @Override
    public void onReadyToRead() {
        if (StreamSession.isFlaggedOf(owner)) {
            // Feed the header one byte at a time until it is complete.
            while (!StreamSession.coreOf(owner).hasDecoder()) {
                // End of source during the header gives state 40103. An empty buffer means no data
                // has arrived yet, so the method returns and tries again on the next call.
                if (StreamSession.sourceOf(owner).readLimited(StreamSession.bufferOf(owner), 1) == -1) {
                    StreamSession.applyStateOf(owner, 40103);
                    return;
                }
                if (StreamSession.bufferOf(owner).isEmpty()) {
                    return;
                }
                if (StreamSession.callbackOf(owner) != null) {
                    StreamSession.callbackOf(owner).onValue(1);
                }
                try {
                    StreamSession.coreOf(owner).appendByte(
                            StreamSession.bufferOf(owner).readByte());
                } catch (final LocatedException e) {
                    Log2.log(e, "{%]Z19", 20, "{%]Ghn");
                    StreamSession.applyStateOf(owner, 40104);
                    return;
                }
            }
        }
        final long l = StreamSession.coreOf(owner).pendingBytes();
        // A pending count of 0 sets 40001 without reading; -1 means the length is unknown.
        if (l == 0) {
            StreamSession.applyStateOf(owner, 40001);
        } else {
            // Example: with 100000 bytes pending, at most 32768 are read now; with 500 pending, at
            // most 500.
            final int i = StreamSession.sourceOf(owner).readLimited(StreamSession.bufferOf(owner), l == -1 ? 32768 : (int) Math.min(l, 32768));
            if (i == -1) {
                // End of source leads to 40001 only when the length is unknown and a decoder
                // exists; any other early end gives 40103.
                if (StreamSession.coreOf(owner).hasDecoder() && l == -1) {
                    StreamSession.applyStateOf(owner, 40001);
                } else {
                    StreamSession.applyStateOf(owner, 40103);
                }
            } else {
                if (StreamSession.callbackOf(owner) != null) {
                    StreamSession.callbackOf(owner).onValue(i);
                }
                try {
                    StreamSession.coreOf(owner).append(
                            StreamSession.bufferOf(owner));
                } catch (final LocatedException e) {
                    Log2.log(e, "{%]Z19", 20, "{%]Ghn");
                    StreamSession.applyStateOf(owner, 40104);
                    return;
                }
                // Reaching zero remaining after this block sets 40001 at once instead of on the
                // next call.
                if (0 == StreamSession.coreOf(owner).pendingBytes()) {
                    StreamSession.applyStateOf(owner, 40001);
                }
            }
        }
    }

    StreamReader(final StreamSession session) {
        this.owner = session;
    }

    final StreamSession owner;
}
