/*
 * Converts DSA-style signatures between an ASN.1 SEQUENCE of two INTEGERs (r, s) and a fixed
 * 40-byte form, 20 bytes per value. It also builds two DSA parameter sets at class load.
 * parseSignature validates a DER encoding or an indefinite-length CER encoding and writes r and s
 * through copyPadded. encodeSignature does the reverse: it reads 40 raw bytes and writes minimal
 * DER INTEGERs. Each method takes explicit offsets and keeps no state between calls.
 */
package prirono;

import java.math.BigInteger;
import java.security.SignatureException;
import java.security.spec.DSAParameterSpec;

import prirono.util.ByteWriter;
import prirono.util.ByteReader;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

public final class AsnSignature {
    /**
     * Built in the static initializer from keyA, keyB and keyC, passed in DSAParameterSpec's (p,
     * q, g) argument order.
     */
    public static final DSAParameterSpec signingKey;
    /**
     * Built in the static initializer from keyD, keyE and keyF, in the same (p, q, g) order.
     */
    public static final DSAParameterSpec verifyKey;

    // Writes a big-endian integer left-padded with zeros, or its low-order bytes, as exactly size bytes
    private static void copyPadded(byte[] bytes, int offset, int length, ByteWriter out, int size) {
        // Example: length 19 with size 20 writes one zero byte and then the 19 bytes. Length 21
        // writes only the last 20 bytes and drops the first, which parseSignature has already
        // required to be zero.
        if (length < size) {
            for (int pad = length; pad < size; ++pad)
                out.writeByte(0);

            out.writeBytes(bytes, offset, length);
        } else
            out.writeBytes(bytes, offset + length - size, size);

    }

    // Decodes a DER/CER SEQUENCE of two INTEGERs (r, s) into 40 raw bytes
    public static int parseSignature(byte[] bytes, int offset, int length, ByteWriter out)
        throws SignatureException {
        // A length of zero means the encoding runs to the end of the array, and trailing bytes
        // after it are then not rejected.
        int available;
        if (length != 0)
            available = length;
        else
            available = bytes.length - offset;

        // Eight bytes is the smallest possible encoding: the sequence tag and length, then a tag,
        // a length and one content byte for each integer.
        if (available < 8)
            throw new SignatureException("too short in general");
        // 48 is the SEQUENCE tag.
        if (bytes[offset] != 48)
            throw new SignatureException("not an ASN.1 sequence");

        byte lengthByte = bytes[offset + 1];
        // Short-form lengths run 0..127. The only long-form byte accepted is 0x80 (-128 as a
        // signed byte), the indefinite form, which must end in two zero bytes.
        if (lengthByte < 0 && lengthByte != -128)
            throw new SignatureException("bad ASN.1 CER/DER syntax");
        // For the indefinite form the sum is negative, so this check passes and the terminator
        // check further down applies instead.
        if (lengthByte + 2 > available)
            throw new SignatureException("encoding ends prematurely");
        if (bytes[offset + 2] != 2)
            throw new SignatureException("bad ASN.1 key syntax");

        int rLen = bytes[offset + 3] & 255;
        // r's contents plus six header bytes (sequence tag and length, then r's and s's tags and
        // lengths) must fit.
        if (rLen + 6 > available)
            throw new SignatureException("encoding ends prematurely");
        // Each value must be non-empty, must have the top bit of its first byte clear, and must
        // fit in 20 bytes. 21 bytes are allowed only with a leading zero sign byte, e.g. a 20-byte
        // value whose top bit is set.
        if (rLen == 0 || bytes[offset + 4] < 0 || rLen > 21 || rLen == 21 && bytes[offset + 4] != 0)
            throw new SignatureException("r is void, too large, or negative");

        // Index of s's INTEGER tag, directly after r's contents.
        int sTag = offset + 4 + rLen;
        if (bytes[sTag] != 2)
            throw new SignatureException("bad ASN.1 key syntax");

        int sLen = bytes[sTag + 1] & 255;
        int sEnd = sTag + 2 + sLen;
        if (sEnd > offset + available)
            throw new SignatureException("encoding ends prematurely");
        if (sLen == 0 || bytes[sTag + 2] < 0 || sLen > 21 || sLen == 21 && bytes[sTag + 2] != 0)
            throw new SignatureException("s is void, too large, or negative");

        // Definite form: the sequence length must equal both integers with their headers, e.g. 20
        // + 20 + 4 = 44 for two full values, giving 46 bytes in all.
        if (lengthByte > 0) {
            if (lengthByte != sLen + rLen + 4)
                throw new SignatureException("inconsistent ASN.1 lengths");
        } else {
            // Indefinite form: two zero end-of-contents bytes must follow s, and they count as
            // consumed.
            if (sEnd + 2 > available + offset)
                throw new SignatureException("encoding ends prematurely");
            if (bytes[sEnd] != 0 || bytes[sEnd + 1] != 0)
                throw new SignatureException("bad terminator bytes");

            sEnd += 2;
        }

        // A non-zero length must be used up exactly; bytes left after a valid encoding are an
        // error.
        if (length != 0 && length != sEnd - offset)
            throw new SignatureException("good ASN.1, but got only takes up " + (sEnd - offset) + " of " + length + " bytes");

        // Output is always 40 bytes, r then s, each padded or trimmed to 20.
        copyPadded(bytes, offset + 4, rLen, out, 20);
        copyPadded(bytes, sTag + 2, sLen, out, 20);
        return sEnd - offset;
    }

    // Encodes 40 raw bytes (r, s) as a DER SEQUENCE of two INTEGERs
    public static int encodeSignature(ByteReader input, byte[] bytes, int offset)
        throws EndOfInputException {
        // All 40 raw bytes must be available before anything is written.
        if (input.length() < 40)
            throw new EndOfInputException();

        // The two bytes at offset are left for the sequence tag and length, which are filled in
        // last. The target needs room for up to 48 bytes: 2 plus twice (tag, length, sign byte, 20
        // value bytes).
        int pos = offset + 2;

        for (int part = 0; part < 2; ++part) {
            int lenPos = pos + 1;
            bytes[pos] = 2;

            int count = 20;

            int value;
            // Skips leading zero bytes but always keeps one; count ends as the number of bytes of
            // this 20-byte part still unread. Trace for 00 85 …: the loop reads 0 (count 19), then
            // 0x85 (count 18), so 18 bytes follow.
            do {
                value = input.read();
            } while (--count > 0 && value == 0);

            int valueStart;
            // A set top bit would make the INTEGER negative, so a zero sign byte is inserted and
            // the length grows by one: in the trace, 1 + 18 + 1 = 20.
            if ((value & 128) != 0) {
                int extraPos = lenPos + 1;
                bytes[lenPos] = (byte) (count + 2);
                valueStart = extraPos + 1;
                bytes[extraPos] = 0;
            } else {
                valueStart = lenPos + 1;
                bytes[lenPos] = (byte) (count + 1);
            }

            pos = valueStart + 1;
            bytes[valueStart] = (byte) value;
            // count is zero when all 20 bytes were zero, or only the last one was not; in that
            // case only the single value byte is written.
            if (count != 0) {
                input.read(bytes, pos, count);
                pos = count + pos;
            }
        }

        bytes[offset] = 48;
        // The content is at most 46 bytes, so a single short-form length byte always suffices.
        bytes[offset + 1] = (byte) (pos - (offset + 2));
        return pos - offset;
    }

    // Built-in parameter sets, each read as three unsigned big-endian integers
    static {
        RingBuffer buf = new RingBuffer(128);
        buf.writeLong(-180333646061432279L);
        buf.writeLong(5971573665579197671L);
        buf.writeLong(-715589301937683456L);
        buf.writeLong(-4386999164965149079L);
        buf.writeLong(4998221677599611197L);
        buf.writeLong(-8261577814844261840L);
        buf.writeLong(-663265728906428101L);
        buf.writeLong(-9215151607117356873L);
        buf.writeLong(7753316905856770024L);
        buf.writeLong(322869539762060201L);
        buf.writeLong(-2882664649969878185L);
        buf.writeLong(-1745522374288145157L);
        buf.writeLong(-8937723566892056011L);
        buf.writeLong(6058284976715265653L);
        buf.writeLong(-887724377323671566L);
        buf.writeLong(2450830787831398855L);
        // Signum 1 reads the bytes as an unsigned magnitude, so longs with the high bit set do not
        // make the value negative.
        BigInteger keyA = new BigInteger(1, buf.toByteArray());
        buf.writeInt(-1755295601);
        buf.writeLong(1523074072778553730L);
        buf.writeLong(-6707122033226408715L);
        BigInteger keyB = new BigInteger(1, buf.toByteArray());
        buf.writeLong(-585009979889861154L);
        buf.writeLong(-3765946775845185607L);
        buf.writeLong(8760820397034367618L);
        buf.writeLong(-479831224139414937L);
        buf.writeLong(5861812660530862415L);
        buf.writeLong(-1841683005144255415L);
        buf.writeLong(1617113221819799059L);
        buf.writeLong(-5201928931874658591L);
        buf.writeLong(4329782830599802152L);
        buf.writeLong(-2259771143404411275L);
        buf.writeLong(-7967250924714712779L);
        buf.writeLong(7129756085476467771L);
        buf.writeLong(-3700567192621707127L);
        buf.writeLong(-6303948894402928890L);
        buf.writeLong(-7887097766340766427L);
        buf.writeLong(7206124699331283242L);
        BigInteger keyC = new BigInteger(1, buf.toByteArray());
        signingKey = new DSAParameterSpec(keyA, keyB, keyC);
        buf.writeLong(-241361706359272774L);
        buf.writeLong(2805686454390248045L);
        buf.writeLong(-5730636604317643490L);
        buf.writeLong(-5430768357964638290L);
        buf.writeLong(140556694466751990L);
        buf.writeLong(3752560485473487259L);
        buf.writeLong(-3669542210063724207L);
        buf.writeLong(-4772620542318924265L);
        BigInteger keyD = new BigInteger(1, buf.toByteArray());
        buf.writeInt(-1775313460);
        buf.writeLong(3935225296602926822L);
        buf.writeLong(-5286901773226854203L);
        BigInteger keyE = new BigInteger(1, buf.toByteArray());
        buf.writeLong(7459211894207607886L);
        buf.writeLong(-1649925202676698711L);
        buf.writeLong(-6128760343800623772L);
        buf.writeLong(-8749617571601900642L);
        buf.writeLong(3819909493151750679L);
        buf.writeLong(-8040698648852077810L);
        buf.writeLong(2026727813382251018L);
        buf.writeLong(7800637322654469284L);
        BigInteger keyF = new BigInteger(1, buf.toByteArray());
        verifyKey = new DSAParameterSpec(keyD, keyE, keyF);
    }
}
