/*
 * Each instance draws a random exponent and publishes 2^exponent mod prime. deriveSession takes
 * the peer's public value and long-term key and checks the value. It hashes both public values in
 * each order and combines them with the secret into a shared value. It then picks a codec from the
 * flags both sides allow. Static helpers decode tagged key blobs from XML attributes.
 */
package prirono;

import java.math.BigInteger;
import java.security.SecureRandom;
import prirono.util.BinaryUtil;
import prirono.util.EndOfInputException;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.XmlValues;
import prirono.util.xml.XmlAttributed;

/**
 * Diffie-Hellman style key exchange over a fixed prime with generator 2,
 * mixing a long-term secret into the shared value.
 */
public final class OctoSakeKeyExchange
{
    static final BigInteger prime;
    static final BigInteger generator;

    /**
     * Writes sixteen 8-byte words, 128 bytes in all, and reads them as a non-negative 1024-bit
     * modulus; the generator is fixed at 2.
     */
    static
    {
        RingBuffer scratch = new RingBuffer(128);

        scratch.writeLong(-5755950698943829350L);
        scratch.writeLong(-5298210339897272752L);
        scratch.writeLong(1140077691959795037L);
        scratch.writeLong(-3117895349749612923L);
        scratch.writeLong(-3779901641652737888L);
        scratch.writeLong(-6171273147976897509L);
        scratch.writeLong(5120576507425036316L);
        scratch.writeLong(4977744708354659200L);
        scratch.writeLong(-3929976565454848331L);
        scratch.writeLong(-326304511641788212L);
        scratch.writeLong(189877613640441430L);
        scratch.writeLong(-5139470224797473597L);
        scratch.writeLong(5084576527621357007L);
        scratch.writeLong(319870965848723623L);
        scratch.writeLong(6606896865998995177L);
        scratch.writeLong(-5585512097076920569L);

        prime =
            new BigInteger(1, scratch.copyBytes());
        generator = BigInteger.valueOf(2);
    }

    /**
     * Long-term secret, multiplied by the hash leftJoin inside the shared exponent.
     */
    private final BigInteger secret;

    /**
     * Random for each instance: 80 bits with bit 10 forced on, so it is at least 1024.
     */
    private final BigInteger exponent;

    /**
     * 2^exponent mod prime in BigInteger's two's-complement bytes; it is sent to the peer and
     * hashed in deriveSession.
     */
    private final byte[] publicValue;
    /**
     * Mode bits this side allows: 0x1 selects HMAC only, and 0x2 or 0x4 select AES; they are
     * intersected with the peer's value.
     */
    private final int flags;

    public Tagged deriveSession(byte[] extra, BigInteger theirKey,
        byte[] theirPublicValue) throws LocatedException
    {
        // Their public value, reduced modulo the prime
        BigInteger z =
            new BigInteger(1, theirPublicValue).mod(OctoSakeKeyExchange.prime);
        Tagged result;

        // Rejects 0, 1 and prime-1 after reduction, since their powers take at most two values.
        if (z.compareTo(BigInteger.ONE) <= 0)
        {
            throw new LocatedException("Z must not be zero or one!");
        }
        else if (z.add(BigInteger.ONE).compareTo(OctoSakeKeyExchange.prime) == 0)
        {
            throw new LocatedException("Z must not be P-1!");
        }

        FixedBlock digest = CryptoProvider.createMd5Digest();

        // Hash both orderings of the two public values
        BigInteger leftJoin =
            this.computeHash(digest, this.publicValue,
                theirPublicValue);
        BigInteger rightJoin =
            this.computeHash(digest, theirPublicValue,
                this.publicValue);
        // The two hashes differ only in input order; the sign goes to the codec, and a peer
        // running this code with the roles swapped gets the opposite sign.
        int cmp = leftJoin.compareTo(rightJoin);

        if (cmp == 0)
        {
            throw new LocatedException("U == u; possible parrot attack?");
        }

        // Shared value: (z * theirKey^rightJoin)^(exponent + leftJoin*secret) mod prime, as bytes.
        byte[] aesKeySource =
            z.multiply(theirKey.modPow(rightJoin, OctoSakeKeyExchange.prime)).modPow(
                this.exponent.add(leftJoin.multiply(this.secret)), OctoSakeKeyExchange.prime).toByteArray();
        int count = 1;

        // The peer's flags come from the first four bytes of extra; with fewer bytes or none,
        // count is 1, and only the HMAC mode can be chosen.
        if (extra != null && extra.length >= 4)
            count = BinaryUtil.readInt(extra, 0);

        // Example: flags 7 with count 6 give 6, the AES SequenceCounter; flags 3 with count 2 give
        // 2, the AES ChecksummedCodec; flags 7 with count 1 give 1, HMAC only.
        int useFlags = this.flags & count;

        if ((useFlags & 0x6) != 0)
        {
            // The AES key is the MD5 of the shared value, 16 bytes long.
            FixedBlock aesWriter = CryptoProvider.createMd5Digest();

            aesWriter.writeBytes(aesKeySource);
            aesKeySource = aesWriter.toBytes();

            AesCipher cipher =
                new AesCipher(aesKeySource, 0, aesKeySource.length);

            if ((useFlags & 0x4) != 0)
            {
                result =
                    new SequenceCounter(this, cmp, cipher, count);
            }
            else
            {
                result =
                    new ChecksummedCodec(cmp, aesWriter, cipher,
                        "using weak crypto", null);
            }
        }
        else if ((useFlags & 0x1) != 0)
        {
            HmacDigest hmacWriter;

            try
            {
                // HMAC with block 64 and output 16 over the digest already used for the hashes,
                // keyed by the shared value; a key over 64 bytes is hashed first.
                hmacWriter =
                    new HmacDigest(64, digest, 16, aesKeySource.length, new RingBuffer(aesKeySource));
            }
            catch (EndOfInputException ex)
            {
                throw new RuntimeException(ex);
            }

            // The note is attached only when this side also allowed other modes, meaning flags
            // above 1.
            result =
                new ChecksummedCodec(cmp, hmacWriter, null,
                    this.flags > 1 ? "communication not encrypted" : null,
                    null);
        }
        else
        {
            throw new LocatedException("OctoSAKE protocol negotiation failed");
        }

        return result;
    }

    /**
     * Decodes the attribute's bytes and parses them; a parse error is thrown again, tagged with
     * the element and attribute.
     */
    private static BigInteger parseKeyNodeWith(short type,
        XmlAttributed element, String attr) throws LocatedException
    {
        byte[] src = XmlValues.getDecodedBytes(element, attr);

        try
        {
            return OctoSakeKeyExchange.parseKey(type, src);
        }
        catch (LocatedException ex)
        {
            throw new LocatedException(element, attr, ex.getMessage());
        }
    }

    /**
     * Public keys carry tag -20478 and secret keys -20479, so one kind is refused where the other
     * is expected.
     */
    public static BigInteger parseKeyNode(XmlAttributed element, String attr)
        throws LocatedException
    {
        return OctoSakeKeyExchange.parseKeyNodeWith((short) -20478, element, attr);
    }

    /**
     * Layout: a 2-byte tag, then the key as an unsigned big-endian magnitude; input too short for
     * the tag fails as too short.
     */
    private static BigInteger parseKey(short type, byte[] src)
        throws LocatedException
    {
        RingBuffer scratch = new RingBuffer(src);

        try
        {
            short tag = scratch.readShort();

            if (tag != type)
            {
                // The char cast prints both tags as unsigned 16-bit hex.
                throw new LocatedException("Bad octoSAKE key magic (expected "
                                           + Integer.toHexString((char) type)
                                           + "; got "
                                           + Integer.toHexString((char) tag) + ")");
            }
            else
            {
                return new BigInteger(1, scratch.toByteArray());
            }
        }
        catch (EndOfInputException ex)
        {
            throw new LocatedException("Too short for octoSAKE key");
        }
    }

    /**
     * Encodes the flags as a 4-byte int, the layout deriveSession reads from the first four bytes
     * of extra.
     */
    public RingBuffer toBuffer()
    {
        RingBuffer result = new RingBuffer();

        result.writeInt(this.flags);
        return result;
    }

    /**
     * Hashes left then right, keeps the last six bytes of the digest as an unsigned number and
     * adds 1, so the result is at least 1.
     */
    private BigInteger computeHash(FixedBlock digest, byte[] left, byte[] right)
    {
        digest.writeBytes(left);
        digest.writeBytes(right);

        RingBuffer hash = new RingBuffer(digest.length());

        digest.writeTo(hash);
        hash.skip((long) (hash.length() - 6));

        BigInteger hashValue = new BigInteger(1, hash.toByteArray());

        return hashValue.add(BigInteger.ONE);
    }

    public OctoSakeKeyExchange(BigInteger secret, int flags)
    {
        SecureRandom rng = CryptoProvider.getInstance().getSecureRandom();

        this.secret = secret;
        this.exponent = new BigInteger(80, rng).setBit(10);
        this.publicValue =
            OctoSakeKeyExchange.generator.modPow(this.exponent,
                OctoSakeKeyExchange.prime).toByteArray();
        this.flags = flags;
    }

    public void writePublicValue(RingBuffer sink)
    {
        sink.writeBytes(this.publicValue);
    }

    /**
     * Same decoding as parseKeyNode, but expects the secret-key tag.
     */
    public static BigInteger parseSecretKeyNode(XmlAttributed element, String attr)
        throws LocatedException
    {
        return OctoSakeKeyExchange.parseKeyNodeWith((short) -20479, element, attr);
    }

    static int flagsOf(OctoSakeKeyExchange exchange)
    {
        return exchange.flags;
    }
}
