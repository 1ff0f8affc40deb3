/*
 * Computes an HMAC over the wrapped digest. The constructor derives the inner and outer pads from
 * the key and seeds the inner digest with the inner pad, and writes go straight through. Finishing
 * through getBytes or read2 hashes the outer pad plus the inner result, then seeds the inner pad
 * again for the next message.
 */
package prirono;

import prirono.util.EndOfInputException;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public final class HmacDigest extends FixedBlock
{
    private final FixedBlock inner;
    private final int blockSize2;

    /*
     * Holds the inner pad (key ^ 0x36), then the outer pad (key ^ 0x5C),
     * then room for the inner digest.
     */
    private final byte[] keyPad;

    /**
     * Seeds the inner digest with the inner pad, the first block of keyPad.
     */
    private void restorePad()
    {
        this.inner.writeBytes(this.keyPad, 0, this.blockSize2);
    }

    @Override
    protected byte[] getBytes()
    {
        this.applyPad();
        byte[] result = this.inner.getBytes();
        this.restorePad();
        return result;
    }

    /**
     * Reads the inner result into keyPad after both pads, then writes the outer pad followed by
     * capacity bytes of that result back into the digest.
     */
    private void applyPad()
    {
        this.inner.read2(this.keyPad, this.blockSize2 * 2);
        this.inner.writeBytes(this.keyPad, this.blockSize2,
            this.blockSize2 + this.capacity);
    }

    @Override
    public int read2(byte[] e, int f)
    {
        this.applyPad();
        int result = this.inner.read2(e, f);
        this.restorePad();
        return result;
    }

    @Override
    public int writeBytes(byte[] e)
    {
        return this.inner.writeBytes(e);
    }

    @Override
    public int writeBytes(byte[] e, int f, int g)
    {
        return this.inner.writeBytes(e, f, g);
    }

    public HmacDigest(int blockSize, FixedBlock inner, int capacity,
        int keyLen, ByteReader keySrc) throws EndOfInputException
    {
        super(inner.length(), capacity);
        this.inner = inner;
        this.blockSize2 = blockSize;
        // Example: a block of 64, a 16-byte digest and capacity 16 give 128 + 32 = 160 bytes.
        this.keyPad = new byte[this.blockSize2 * 2
                               + Math.max(this.inner.length(), capacity * 2)];

        byte[] key;

        // A short key is read straight into keyPad, and the rest of the block stays zero as
        // padding.
        if (keyLen <= blockSize)
            key = this.keyPad;
        else
            key = new byte[keyLen];

        if (keySrc.read(key, 0, keyLen) != keyLen)
            throw new EndOfInputException();

        // A longer key is hashed first, and its digest is written over the start of keyPad.
        if (keyLen > blockSize)
        {
            this.inner.writeBytes(key, 0, keyLen);
            this.inner.writeTo(new RingBuffer(this.keyPad, 0, 0));
            this.inner.length();
        }

        for (int index = 0; index < blockSize; ++index)
        {
            this.keyPad[index + blockSize] = (byte) (this.keyPad[index] ^ 0x5C);
            this.keyPad[index] ^= 0x36;
        }

        this.restorePad();
    }

    @Override
    public void reset()
    {
        this.inner.reset();
        this.restorePad();
    }

    @Override
    public int skip(int amount)
    {
        return this.inner.skip(amount);
    }
}
