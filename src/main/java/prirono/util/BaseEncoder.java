/*
 * Converts bytes to and from text with power-of-two alphabets, and adds string helpers: UTF-8
 * conversion with an ASCII fast path, a '+'-delimited escape form for reserved characters, percent
 * decoding, hex-pair parsing and a letters-only numbering. Each instance derives its symbol width,
 * mask and padding group from its alphabet in the constructor. encodeRange packs input bits into
 * symbols and pads the output, and decode reverses this, stopping at the first pad character. The
 * static lookup and percentDecode read BASE16's decode table, which the static initializer widens
 * so lower-case hex letters also decode.
 */
package prirono.util;

import java.io.UnsupportedEncodingException;

import prirono.Log2;
import prirono.Preconditions;

/**
Encodes and decodes bytes with power-of-two alphabets such as base16 and base64.
 */
public final class BaseEncoder {
    /**
     * Six bits per symbol; 6 is neither a power of two nor the 0xffff sentinel, so output is
     * padded with '=' to a multiple of four characters.
     */
    public static final BaseEncoder BASE64 = new BaseEncoder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", '=');
    /**
     * Four bits per symbol with upper-case digits; a power-of-two width gives a group length of
     * zero, so encodeRange never writes '=' here, though decode still stops at one.
     */
    public static final BaseEncoder BASE16 = new BaseEncoder("0123456789ABCDEF", '=');
    /**
     * BASE16 must already exist before this block widens its table; URL_SAFE passes 0xffff as pad,
     * which gives unpadded output and makes decode treat only a literal U+FFFF as padding.
     */
    public static final BaseEncoder URL_SAFE; static {
        BASE16.initDecodeTable();
        URL_SAFE = new BaseEncoder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-", (char) 0xffff); }

    public static String fromBytes(byte[] data) { return fromBytesRange(data, 0, data.length); }
    /**
     * Hex digit value from BASE16's widened table, so 'f' and 'F' both give 15; any other
     * character, including anything at or above 128, gives -1.
     */
    public static byte lookup(char ch)        { return ch < BASE16.decodeTable.length ? BASE16.decodeTable[ch] : (byte) -1; }
    /**
     * ASCII letters, digits, '-', '_' and '.'; everything else, including all non-ASCII
     * characters, counts as reserved.
     */
    public static boolean isUnreserved(char c) { return ('A' <= c) && (c <= 'Z') || ('a' <= c) && (c <= 'z') || ('0' <= c) && (c <= '9') || (c == '-') || (c == '_') || (c == '.');
    }

    // bits per symbol, mask of one symbol, and length of a padded output group
    private final int bitsPerChar, mask, lineLength;
    private final char[] alphabet;
    /**
     * Holds 128 entries indexed by ASCII code; -1 marks characters that are not symbols of this
     * alphabet.
     */
    private final byte[] decodeTable;
    private final char padChar;


    /**
     * Strict decode: a character outside the alphabet, or anything but pad after the first pad,
     * throws.
     */
    public byte[] decodeString(String s) throws LocatedException { return this.decode(s, false); }
    /**
     * Returns null for null input. Symbols are shifted into tmp bitsPerChar bits at a time, and a
     * byte is emitted whenever eight or more bits are buffered; in lenient mode characters outside
     * the alphabet are skipped instead of throwing.
     */
    public byte[] decode(String item, boolean ok_if_invalid_chars) throws LocatedException {
        byte[] result = null;
        if (item != null) {

            // Everything from the first pad on is cut off; in strict mode only pad characters may
            // follow it, in lenient mode any non-alphabet character may, and an alphabet symbol
            // after padding always throws.
            int padIndex = item.indexOf(this.padChar);
            if (padIndex >= 0) {
                for (int i = padIndex + 1; i < item.length(); i++) {
                char ch = item.charAt(i);
                boolean charIsPad = ok_if_invalid_chars ? !((ch < this.decodeTable.length) && this.decodeTable[ch] >= 0) : ch == this.padChar;
                if (!charIsPad)
                    throw new LocatedException("Found '" + ch + "'" + " after first " + "'" + this.padChar + "'" + " pading");
            }
            item = item.substring(0, padIndex);
            }
            // Upper bound of total symbol bits divided by eight, rounded down; for example, 8
            // base64 symbols give 48 bits, or 6 bytes, and skipped characters make the real count
            // smaller.
            result = new byte[((item.length() * this.bitsPerChar) >> 3)];

            // bitsRead counts accepted symbols for the error message; outOffset is the number of
            // buffered bits not yet emitted.
            int  bitsRead = 0,  outOffset = 0, outIndex = 0, tmp = 0;
            for (int i = 0; i < item.length(); i++) {
                char inputChar = item.charAt(i);
                if ((inputChar < this.decodeTable.length) && this.decodeTable[inputChar] >= 0) {
                    bitsRead++;
                    // Bits shifted past the top of the int are lost, but emission only reads the
                    // low outOffset+8 bits, always fewer than 15.
                    tmp = (tmp << this.bitsPerChar) | this.decodeTable[inputChar];
                    outOffset += this.bitsPerChar;
                    if (outOffset >= 8) {
                        outOffset -= 8;
                        result[outIndex] = (byte) (tmp >> outOffset);
                        outIndex++;
                    }
                } else if (!ok_if_invalid_chars)
                    throw new LocatedException("Invalid character '" + inputChar + "' in encoding");
            }
            // A full symbol's worth of unused bits cannot come from whole bytes: one base64 symbol
            // leaves 6 bits, five leave 30 (3 bytes plus 6), and an odd count of hex digits leaves
            // 4; two base64 symbols leave only 4 and are accepted.
            if (outOffset >= this.bitsPerChar)
                throw new LocatedException("A base"+ (1 << this.bitsPerChar) + " sequence cannot have " + bitsRead + " symbols");
            // Only lenient decoding that skipped characters yields fewer bytes than were
            // allocated, which is when the trimming copy runs.
            if (outIndex == result.length)
                return result;

            byte[] trimmed = new byte[outIndex];
            System.arraycopy(result, 0, trimmed, 0, outIndex);
            result = trimmed;
        }
        return result;
    }
    /**
     * A buffer reporting isWrapped is first copied out with copyBytes; otherwise its backing array
     * is encoded in place from head for length bytes.
     */
    public String encodeBuffer(ByteSequence buffer) {
        return buffer.isWrapped() ? this.encode(buffer.copyBytes()) : this.encodeRange(buffer.array(), buffer.getHead(), buffer.getHead() + buffer.length());}
    /**
     * True when every character passes isUnreserved, which also admits '-', '_' and '.'; an empty
     * string returns true.
     */
    public static boolean isAlphanumeric (String s) {
        for(int i = 0; i<s.length(); i++)
            if(!isUnreserved(s.charAt(i)))
                return false;
        return true;
    }

    /**
     * item must be non-null. Strings whose chars are all at most 0x7f take the deprecated
     * getBytes(int,int,byte[],int), which keeps each char's low eight bits and equals UTF-8 for
     * ASCII; the first char above 0x7f switches to a full UTF-8 encode.
     */
    public static byte[] toBytes(final String item) {
        byte[] result;
        try {
            final int len = item.length();

            for(int i=0; i<len; i++) {
                char ch = item.charAt(i);
                if (ch > (char)0x7f)
                    return item.getBytes(StringFormat.utf8Name);
            }
            result = new byte[len];
            item.getBytes(0, len, result, 0);
        } catch (UnsupportedEncodingException shouldNotHappen) {
            Log2.log(shouldNotHappen, "{%]osY" + StringFormat.utf8Name, 5, "{%]vSF");
            // Falls back to the platform default charset if UTF-8 is reported unsupported.
            result = item.getBytes();
        }
        return result;
    }
    /**
     * Keeps unreserved characters and wraps each run of reserved ones in '+'. Inside a run, space
     * through '/' become 'G' through 'V', ':' through '@' become 'h' through 'n', and anything
     * else becomes lower-case hex. For example, 'a b' gives 'a+G+b', and U+00E9 alone gives
     * '+e9+'.
     */
    public static String encodeModified(String item) {
        String result;
        if(isAlphanumeric(item)) {
            result = item;
            // An empty input becomes '++', which decodeModified turns back into an empty string.
            if(item.length() == 0)
                result = "++";
            return result;
        }

        boolean fill = false;
        // True while the last output was a hex code, so the next hex code needs a '-' to show
        // where the previous one ends.
        boolean hadPrev = false;
        TextBuffer out = new TextBuffer();
        for(int i = 0; i < item.length(); i++) {
            char ch = item.charAt(i);
            if(isUnreserved(ch)) {
                if (fill)
                    out.putChar('+');
                out.putChar(ch);
                fill = false;
            } else {
                if (!fill) {
                    out.putChar('+');
                    fill = true;
                    hadPrev = false;
                }
                if ((ch >= 32) && (ch < '0')) {
                    out.putChar((char) (ch + ('G' - 32)));
                    hadPrev = false;
                } else if ((ch > '9') && (ch <= '@')) {
                    out.putChar((char) (ch + ('g' - '9')));
                    hadPrev = false;
                } else {
                    if (hadPrev)
                        out.putChar('-');
                    out.putString(Integer.toHexString(ch));
                    hadPrev = true;
                }
            }
        }
        if(fill)
            out.putChar('+'); //trailing +
        result = out.toString();
        return result;
    }
    /**
     * Returns standard padded base64 of the bytes from toBytes rather than the '+' escape form;
     * null stays null.
     */
    public static String encodeUtf8Modified(String item) { return item == null ? null : encodeBase64(toBytes(item)); }
    /**
     * Reverses encodeModified: text outside '+' pairs is copied as is, and inside each pair hex
     * digits accumulate into val until a non-hex character flushes them as one char. Tracing
     * '+e9+': 'e' makes val 0xe0, '9' adds 9 plus the 0x10000 marker, and the closing '+' emits
     * the low 16 bits, 0xE9.
     */
    public static String decodeModified (String modifiedBase64String) {
        String result = modifiedBase64String;
        if (result.indexOf('+') >= 0) {
            TextBuffer tmp = new TextBuffer(result.length());
            int i = 0;
            while (true) {
                int start = result.indexOf('+', i);
                if (start < 0) {
                    tmp.appendFrom(result, i);
                    result = tmp.toString();
                    return result;
                }
                tmp.appendSubstring(result, i, start);
                // A '+' with no partner is logged, and the input is returned undecoded, discarding
                // anything already decoded into tmp.
                if (result.indexOf('+', start + 1) < 0) {
                    Log2.log((Object) ("{%]MMD" + result), 10, "{%]Wy9");
                    return result;
                }
                int val = 0;
                int j = start + 1;
                while (true) {
                    i = j + 1;
                    // i always points past the current character, so after the closing '+' breaks
                    // out, the outer search resumes right after it.
                    int ch = result.charAt(j);
                    int next;
                    if ((ch >= '0') && (ch <= '9')) {
                        // 0x10000 marks a read digit so that a zero value is still emitted
                        next = val + ((ch - '0') + 0x10000);
                    } else if ((ch >= 'a') && (ch <= 'f')) {
                        next = val + ((ch - 'a') + 10);
                    } else if ((ch >= 'A') && (ch <= 'F')) {
                        next = val + ((ch - 'A') + 10);
                    } else {
                        // A pending hex value is flushed before any separator or letter; shifting
                        // right by four undoes the shift applied after the last digit.
                        if (val != 0) {
                            tmp.putChar((char) (val >> 4));
                        }
                        if (ch == '+')
                            break;
                        if (ch == '-') {
                            // '-' only ends a hex code; 'G' to 'Y' and 'g' to 'y' map back by
                            // subtracting the offsets encodeModified added.
                            next = 0;
                        } else if ((ch >= 'G') && (ch < 'Z')) {
                            tmp.putChar((char) (ch - ('G' - 32)));
                            next = 0;
                        } else if ((ch >= 'g') && (ch < 'z')) {
                            tmp.putChar((char) (ch - ('g' - '9')));
                            next = 0;
                        } else {
                            // Any other character is logged and dropped, and decoding continues
                            // with the next one.
                            Log2.log((Object) ("{%]VmP" + (char) ch + "{%]tVz" + modifiedBase64String), 10, "{%]Wy9");
                            next = 0;
                        }
                    }
                    // Shifting by four makes room for the next hex digit; after a non-digit, next
                    // is zero, so the accumulator restarts.
                    val = next << 4;
                    j = i;
                }
            }
        }
        return result;
    }
    /**
     * Strict: throws LocatedException on non-alphabet characters or on a symbol count that no byte
     * string produces.
     */
    public static byte[] decodeBase64(String item) throws LocatedException { return  BASE64.decodeString(item); }

    public static String encodeBase64Buffer(ByteSequence buffer) { return BASE64.encodeBuffer(buffer); }
    /**
     * Null gives null; otherwise the output is padded with '=' to a multiple of four characters.
     */
    public static String encodeBase64(byte[] data)               { return data == null ? null : BASE64.encodeRange(data, 0, data.length); }
    public String encode(byte[] dataIn)   { return dataIn == null ? null : this.encodeRange(dataIn, 0, dataIn.length); }

    /**
     * Splits on delim and parses each piece as base 16; null input gives null, and any piece that
     * is not hex or falls outside 0..255 makes the whole result null. For example, 'fe:80:0' with
     * ':' gives 0xFE, 0x80, 0x00, while '100' gives null.
     */
    public static byte[] parseHexBytes(String hex, char delim) {
        byte[] result = null;
        if (hex != null) {
            String[] bytesHex = StringFormat.split(hex, delim,false);
            result = new byte[bytesHex.length];
            for (int i = 0; i < bytesHex.length; i++) {
                int val;
                try {
                    val = Integer.parseInt(bytesHex[i], 16);
                } catch (NumberFormatException shouldNotHappen) {
                    result = null;
                    break;
                }
                // parseInt accepts a leading '-', so this check also rejects negative pieces.
                if ((val < 0) || (val > 0xff)) {
                    result = null;
                    break;
                }
                result[i] = (byte) val;
            }
        }
        return result;
    }

    public static byte[] parseColonHex(String ipv6Hex) { return parseHexBytes(ipv6Hex, ':'); }

    /**
     * Decodes as UTF-8 only when some byte in the range has its top bit set; pure ASCII ranges
     * skip the charset decoder.
     */
    public static String fromBytesRange(byte[] buffer, int begin, int length){ //from UTF8
        int top = begin + length;
        try {
            for(int i=begin; i<top; i++)
                if(buffer[i] < 0)
                    return new String(buffer, begin, length, StringFormat.utf8Name);
        } catch (UnsupportedEncodingException shouldNotHappen) {
            Log2.log(shouldNotHappen, "{%]40p" + StringFormat.utf8Name, 5, "{%]vSF");
        }
        // The deprecated String(byte[],hibyte,offset,count) with hibyte 0 turns each byte into the
        // char of the same value, which matches UTF-8 for ASCII; it is also the fallback when the
        // charset lookup fails.
        return new String(buffer, 0, begin, length);}

    /**
     * Encodes rawData from beginIndex up to but excluding endIndex, and throws
     * IllegalArgumentException for a reversed or out-of-bounds range.
     */
    public String encodeRange(byte[] rawData, int beginIndex, int endIndex) {
        char[] transportChars;
        if ((beginIndex < 0) || (beginIndex > endIndex) || (endIndex > rawData.length)) {
            throw new IllegalArgumentException("Illegal beginIndex or endIndex");
        }
        // Counts the symbols needed, rounded up, then grows the count to the padding group; for
        // example, four bytes in base64 are 32 bits, so six symbols padded to eight.
        int numEncodedBytes = ((endIndex - beginIndex) * 8 + (this.bitsPerChar - 1)) / this.bitsPerChar;
        if (this.lineLength != 0) {
            int remainder = numEncodedBytes % this.lineLength;
            if (remainder != 0) {
                numEncodedBytes += this.lineLength - remainder;
            }
        }
        transportChars = new char[numEncodedBytes];
        int  tmp = 0, bitsRead = 0;
        int outOffset = -1;
        for (int i = beginIndex; i < endIndex; i++) {
            tmp = (tmp << 8) | (rawData[i] & 0xff);
            bitsRead += 8;
            // Each byte adds eight bits, and bitsPerChar is at most 7 because the constructor
            // allows only distinct ASCII symbols, so at least one symbol is always ready and the
            // loop may emit before testing.
            while (true) {
                outOffset++;
                bitsRead = bitsRead - this.bitsPerChar;
                int index = (tmp >> bitsRead) & this.mask;
                transportChars[outOffset] = this.alphabet[index];
                if (bitsRead < this.bitsPerChar)
                    break;
            }
        }
        // Leftover bits are left-aligned in a final symbol with zero fill: byte 0xFF in base64
        // emits '/' from its top six bits, its low two bits shifted up give 48, which is 'w', and
        // padding makes '/w=='.
        if (bitsRead != 0) {
            int  index = (tmp << (this.bitsPerChar - bitsRead)) & this.mask;
            transportChars[++outOffset] = this.alphabet[index];
        }
        // Fills the rest of the group with padChar; with no group length the array was sized
        // exactly, so nothing is written.
        while (++outOffset != transportChars.length) {
            transportChars[outOffset] = this.padChar;
        }
        return new String(transportChars);
    }
    /**
     * The alphabet's length must be a power of two and its symbols distinct ASCII characters, or
     * Preconditions rejects it.
     */
    public BaseEncoder(String alphabet, char padChar) {
        this.bitsPerChar =  BitUtil.highestBitIndex(alphabet.length());
        this.mask = (1 << this.bitsPerChar) - 1;
        Preconditions.checkArgument(alphabet.length() == (1 << this.bitsPerChar));
        this.alphabet = alphabet.toCharArray();

            this.decodeTable = new byte[128]; // map characters to bytes
            for (int i = 0; i < 128; i++) {
                this.decodeTable[i] = -1;
            }
        for (int i = 0; i < this.alphabet.length; i++) {
            final char ch = this.alphabet[i];
            Preconditions.checkArgument(ch < this.decodeTable.length && this.decodeTable[ch] == -1 );
            this.decodeTable[ch] = (byte) i;
        }
            this.padChar = padChar;
            // 0xffff means no padding. Widths 1, 2 and 4 divide eight, so whole bytes always give
            // whole symbols. Width 6 pads to groups of 4 symbols (24 bits), and any other width
            // pads to 8 symbols, which is always a whole number of bytes.
            if (padChar == (char) 0xffff)
                this.lineLength = 0;
            else if ((this.bitsPerChar & (this.bitsPerChar-1)) == 0)
                this.lineLength = 0;//powers of two
            else if (this.bitsPerChar == 6)
                this.lineLength = 4; // base64
            else
                this.lineLength = 8;
    }
    /**
     * Used only by the static initializer on BASE16; existing entries are never overwritten, so an
     * alphabet with its own lower-case symbols keeps them.
     */
    private void initDecodeTable() {
        // lower-case letters decode like their upper-case counterparts
        for (int i = (int) 'a'; i <= (int) 'z'; i++)
            if ((i < this.decodeTable.length) && (this.decodeTable[i] < 0))
                this.decodeTable[i] = this.decodeTable[i - 32];
    }

    /**
     * Numbers ids in a letters-only scheme without leading zeros: 0 is 'a', 25 is 'z', 26 is 'aa',
     * 27 is 'ab' and 702 is 'aaa'. The first loop subtracts each shorter length's block of ids to
     * find the length, then digits are written right to left into a buffer prefilled with 'a',
     * which supplies the leading letters.
     */
    public static String toLetters(long id) {
        final int len = 15;
        TextBuffer result = new TextBuffer(len);
        result.appendRepeated('a', len);
        int fills = 1;
        long all = 26;
        for ( ;id >= all; all *= 26) {
            id -= all;
            fills++;
        }
        int i = len;
        do {
            int ch = (int) (id % 26);
            if (ch < 0)
                ch += 26;
            ch += (int) 'a';
            result.setCharAt(--i, (char) ch);
            id /= 26;
        } while (id != 0);
        return result.substring(len - fills, len);
    }

    /**
     * Upper-case hex, two characters per byte and never padded; null stays null.
     */
    public static String encodeHex(byte[] data)       { return data == null ? null : BASE16.encodeRange(data, 0, data.length); }
    /**
     * Null and strings without '%' are returned as is. Each run of consecutive valid %XX escapes
     * is gathered into one byte buffer and decoded together, so a character spread over several
     * escapes stays whole. Invalid or truncated escapes such as '%zz' or a trailing '%4' stay in
     * the output literally.
     */
    public static String percentDecode(String item) {
        String result = item;
        if (result != null) {
            int i  = 0, j = result.indexOf('%', 0);
            if (j >= 0) {
                TextBuffer tmp = new TextBuffer(result.length());
                RingBuffer bytes = new RingBuffer();
                do {
                    tmp.appendSubstring(result, i, j);
                    bytes.clear();
                    for (i = j; result.length() - i >= 3 && result.charAt(i) == '%'; i += 3) {
                        // A bad digit makes lookup return -1, and in either position that makes
                        // val negative, ending the run with i on that '%'.
                        int val = (lookup(result.charAt(i + 1)) << 4) | lookup(result.charAt(i + 2));
                        if (val < 0)
                            break;
                        bytes.writeByte(val);
                    }
                    try {
                        tmp.putString(bytes.decodeString(bytes.length(), "GUESS"));
                    } catch (EndOfInputException shouldNotHappen) {
                        throw new RuntimeException("{%]fWD");
                    }
                    // When the run stopped at an invalid '%', i still points at it, so the next
                    // appendSubstring copies it as text.
                    j = result.indexOf('%', i + 1);
                } while (j >= 0);
                tmp.appendSubstring(result, i, result.length());
                result = tmp.toString();
            }
        }
        return result;
    }

}
