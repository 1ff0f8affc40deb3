/*
 * Hands out sequence numbers for an authenticated cipher: writeTo(RingBuffer) seals with the next
 * forward number and writeTo(ByteSink) opens with the next backward one, each moving one step and
 * skipping any number whose int form is 0.
 */
package prirono;

import prirono.util.ByteSink;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public final class SequenceCounter implements Tagged {
    private final int step;
    private long forwardPosition;
    private long backwardPosition;
    private final AuthenticatedCipher cipher;

    @Override
    public int length() {
        return 5;
    }

    SequenceCounter(OctoSakeKeyExchange exchange, int direction, ByteStream cipher, int offset) {
        // A positive direction gives forward 1, 2, ... and backward -1, -2, ...; otherwise the
        // signs flip.
        int moveStep = direction > 0 ? 1 : -1;
        this.step = moveStep;
        this.forwardPosition = moveStep;
        this.backwardPosition = -moveStep;

        this.cipher = new AuthenticatedCipher(cipher, length());

        // The cipher is first updated with the int 4 and the exchange flags XOR offset.
        RingBuffer buffer = new RingBuffer();
        buffer.writeInt(4);
        buffer.writeInt(OctoSakeKeyExchange.flagsOf(exchange) ^ offset);
        this.cipher.update(buffer, true);
    }

    /**
     * 取下一个反向序号（跳过0）并用它处理数据。
     * 
     * @return 所用的序号。
     */
    @Override
    public int writeTo(ByteSink source) throws LocatedException {
        long previous = backwardPosition;
        do {
            this.backwardPosition -= step;
        } while ((int) backwardPosition == 0);
        cipher.open(previous, source);
        return (int) previous;
    }

    /**
     * 取下一个正向序号（跳过0）并用它处理数据。
     * 
     * @return 所用的序号。
     */
    @Override
    public int writeTo(RingBuffer buffer) {
        long previous = forwardPosition;
        do {
            // The long can pass 2^32: from 4294967295 (int -1) it reaches 4294967296, whose int is
            // 0, and moves on to 4294967297 (int 1).
            this.forwardPosition += step;
        } while ((int) forwardPosition == 0);
        cipher.seal(previous, buffer);
        return (int) previous;
    }
}
