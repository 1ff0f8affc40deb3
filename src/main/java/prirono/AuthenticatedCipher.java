package prirono;

import prirono.util.BinaryUtil;
import prirono.util.ByteSink;
import prirono.util.EndOfInputException;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * Encrypts and authenticates packets with a block cipher. The content is XORed with a key stream
 * made by encrypting (sequence number, block index) blocks. A CBC-MAC over the sequence number,
 * the length and the content, masked with the key stream block of index -1, goes in front of the
 * packet as a tag of tagLength bytes. update feeds fixed data into the MAC state that every packet
 * starts from.
 */
final class AuthenticatedCipher {
    private final ByteStream cipher;
    private final int tagLength;
    /**
     * The MAC state every packet starts from.
     */
    private final byte[] base;

    AuthenticatedCipher(ByteStream cipher, int tagLength) {
        // The tag is cut from one cipher block.
        Preconditions.checkArgument(tagLength <= cipher.available());
        this.cipher = cipher;
        this.tagLength = tagLength;
        this.base = new byte[cipher.available()];
    }

    /**
     * Feeds the readable bytes of data into the starting MAC state; with consume they are also
     * read off data.
     */
    void update(RingBuffer data, boolean consume) {
        absorb(base, data.getBytes(0, data.length()));
        if (consume) {
            data.skip(data.length());
        }
    }

    /**
     * Encrypts the content of buffer in place and puts the tag in front of it.
     */
    void seal(long sequence, RingBuffer buffer) {
        final int length = buffer.length();
        final byte[] tag = tag(sequence, buffer.getBytes(0, length));
        crypt(sequence, buffer, length);
        for (int i = tagLength - 1; i >= 0; i--) {
            buffer.prependByte(tag[i]);
        }
    }

    /**
     * Reads the tag off source, decrypts the rest in place and checks the tag against it.
     */
    void open(long sequence, ByteSink source) throws LocatedException {
        if (source.length() < tagLength) {
            throw new EndOfInputException("packet too short for tag");
        }
        final byte[] tag = source.readBytes(tagLength);
        crypt(sequence, source, source.length());
        final byte[] expected = tag(sequence, source.getBytes(0, source.length()));
        int diff = 0;
        for (int i = 0; i < tagLength; i++) {
            diff |= tag[i] ^ expected[i];
        }
        if (diff != 0) {
            throw new LocatedException("integrity check failed");
        }
    }

    private byte[] tag(long sequence, byte[] content) {
        final byte[] state = base.clone();
        final byte[] header = new byte[12];
        BinaryUtil.writeInt(header, 0, (int) (sequence >>> 32));
        BinaryUtil.writeInt(header, 4, (int) sequence);
        BinaryUtil.writeInt(header, 8, content.length);
        absorb(state, header);
        absorb(state, content);
        final byte[] mask = keyBlock(sequence, -1);
        for (int i = 0; i < state.length; i++) {
            state[i] ^= mask[i];
        }
        return state;
    }

    /**
     * XORs the first length readable bytes of data with the key stream.
     */
    private void crypt(long sequence, ByteSink data, int length) {
        final int size = cipher.available();
        for (int pos = 0; pos < length; pos += size) {
            data.xorWithKey(data.getOffset() + pos, Math.min(size, length - pos),
                    keyBlock(sequence, pos / size));
        }
    }

    private byte[] keyBlock(long sequence, int index) {
        final byte[] block = new byte[cipher.available()];
        BinaryUtil.writeInt(block, 0, (int) (sequence >>> 32));
        BinaryUtil.writeInt(block, 4, (int) sequence);
        BinaryUtil.writeInt(block, 8, index);
        cipher.write(block, 0);
        return block;
    }

    /**
     * CBC-MAC step over bytes, the last block padded with zeros.
     */
    private void absorb(byte[] state, byte[] bytes) {
        for (int pos = 0; pos < bytes.length; pos += state.length) {
            for (int i = 0; i < state.length && pos + i < bytes.length; i++) {
                state[i] ^= bytes[pos + i];
            }
            cipher.write(state, 0);
        }
    }
}
