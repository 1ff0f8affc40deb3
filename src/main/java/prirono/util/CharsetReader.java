package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * Abstract class for character decoding. Concrete implementations include:
 * <ul>
 * <li>AsciiReader
 * <li>Iso8859Reader
 * <li>TwoByteCharReader
 * <li>BomDetectingReader
 * <li>Utf8Reader
 * </ul>
 */
public abstract class CharsetReader extends CharSource {
    /**
     * The same byte source is passed to any reader made by setEncoding, so decoding carries on
     * from the current position.
     */
    final ByteSource source;

    /**
     * Returns a character reader that reads the given encoding
     * from the given source.
     * <p>
     * If the encoding is null, a BOM-detecting reader that defaults
     * to UTF-8 is returned.
     * <p>
     * Otherwise the charset name is parsed to match one of:
     * <ul>
     * <li>US-ASCII
     * <li>ISO-8859-1
     * <li>ISO-8859-2
     * <li>UTF-8
     * <li>UTF-16
     * <li>ISO-10646-UCS-2
     * <li>UTF-16LE
     * <li>UTF-16BE
     * <li>UTF-32
     * <li>ISO-10646-UCS-4
     * <li>UTF-32BE
     * <li>UTF-32LE
     * <li>AUTODETECT
     * </ul>
     * Other values raise an UnsupportedEncodingException.
     * 
     * @param charsetName the character encoding name.
     * @param source byte source.
     * @return a character reader.
     * @throws UnsupportedEncodingException if the encoding is not suppported.
     */
    public static CharSource forCharset(String charsetName, ByteSource source) throws UnsupportedEncodingException {
        // A null name means no declared encoding, so byte-order marks and zero bytes decide,
        // falling back to UTF-8.
        if (charsetName == null)
            return new BomDetectingReader(source);
        // Underscores become hyphens before the exact matches below.
        charsetName = normalizeCharsetName(charsetName);

        if (charsetName.equals("US-ASCII"))
            return new AsciiReader(source);
        if (charsetName.equals("AUTODETECT"))
            return new BomDetectingReader(source);
        if (charsetName.equals("ISO-8859-1"))
            return new Iso8859Reader(1, source);
        if (charsetName.equals("ISO-8859-2"))
            return new Iso8859Reader(2, source);
        if (charsetName.equals("UTF-8") || charsetName.equals("UTF8"))
            return new Utf8Reader(source, false);
        // UTF-16 and UTF-32 with no stated byte order start detection in state 3 or 4, which reads
        // the order from the first bytes.
        if (charsetName.equals("UTF-16") || charsetName.equals("ISO-10646-UCS-2"))
            return new BomDetectingReader((byte)3, source);
        if (charsetName.equals("UTF-16LE"))
            return new TwoByteCharReader(source);
        if (charsetName.equals("UTF-16BE"))
            return new WideCharReader(source);
        if (charsetName.equals("UTF-32") || charsetName.equals("ISO-10646-UCS-4"))
            return new BomDetectingReader((byte)4, source);
        if (charsetName.equals("UTF-32BE"))
            return new Utf32BeDecoder(source);
        if (charsetName.equals("UTF-32LE"))
            return new Utf32LeDecoder(source);
        throw new UnsupportedEncodingException(charsetName);
    }

    /**
     * Normalizes a charset name. If a Content-type header value
     * is passed, the charset parameter is extracted. If no charset
     * parameter is found, return AUTODETECT.
     * Underscores in the result are replaced by hyphens.
     * 
     * @param s the charset name or Content-type header value.
     * @return the normalized charset name.
     */
    final static String normalizeCharsetName(String s) {
        // A semicolon marks a Content-type value. For example "text/html; charset=utf_8" becomes
        // "UTF-8".
        if (s.indexOf(';') != -1) {
            // S is a content-type header value -- locate the charset value.
            TextBuffer tmp = new TextBuffer();
            for (int j = 0; j < s.length(); j++) {
                if (!Character.isSpaceChar(s.charAt(j))) {
                    tmp.putChar(Character.toUpperCase(s.charAt(j)));
                }
            }
            s = tmp.toString();
            // Spaces were removed and letters uppercased first, so "; Charset = x" still matches.
            int m = s.indexOf(";CHARSET=");
            if (m < 0)
                return "AUTODETECT";
            // 9 is the length of ";CHARSET=".
            s = s.substring(m + 9);
            m = s.indexOf(';');
            s = s.substring(0, m == -1 ? s.length() : m).trim();
            // Strip surrounding quotes
            if (s.length() > 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
                s = s.substring(1, s.length() - 1);
        } else {
            s = s.trim().toUpperCase(java.util.Locale.ROOT);
        }
        return s.replace('_', '-');
    }

    /**
     * Switches to a new character decoding when {@link #canChangeEncoding()}
     * returns true. The new reader inherits the leniency of the
     * current reader.
     * 
     * @param charsetName the new character encoding name.
     * @return newly selected character reader, or null if no switch is made.
     * @throws UnsupportedEncodingException if charsetName is not recognized.
     */
    @Override
    public CharSource setEncoding(String charsetName) throws UnsupportedEncodingException {
        // Returns null and keeps the current reader when its encoding can't change. Otherwise the new
        // reader keeps this reader's leniency.
        return canChangeEncoding() ? setDelegate(forCharset(charsetName, source)) : null;
    }

    /**
     * Converts a full Unicode codepoint to a Java char value.
     * 
     * @param c the Unicode value.
     * @return the first half of a surrogate pair, or the whole value.
     * @throws LocatedException may be thrown if the codepoint is greater than 1114111.
     */
    protected final char toChar(final int c) throws LocatedException {
        char result;
        // Codepoints above U+FFFF return the high surrogate and leave the low one in
        // pendingLowSurrogate. Only values up to 1114111 fit in 20 bits after subtracting 65536.
        // Example: U+1F600 gives t=0xF600, so the high surrogate is 0xD83D and the low one is
        // 0xDE00.
        if (c < 65536)
            result = ((char)c);
        else if (c - (1 << 16) < (1 << 20)) {
            int t = c - (1 << 16);
            pendingLowSurrogate = ((char)(0xdc00 | t & 1023));
            result = ((char)(0xd800 | t >> 10));
        } else
            result = errorOrReplacement("Non-unicode codepoint " + c);
        return result;
    }

    protected char pendingLowSurrogate; /* Low surrogate left over from the last codepoint above U+FFFF */

    /**
     * Builds a Java Char decoder.
     * 
     * @param source the byte source.
     */
    protected CharsetReader(ByteSource source) {
        this.source = source;
    }

    /**
     * Switch over to a new decoder to handle the remaining bytes.
     */
    CharSource setDelegate(CharSource delegate) {
        // Null passes through unchanged, so callers can forward a refused switch.
        if (delegate != null)
            delegate.lenient = lenient;
        return delegate;
    }

    /**
     * Returns a UTF reader that autodetects the encoding,
     * and that defaults to UTF-8.
     */
    public static CharSource autoDetect(ByteSource input) {
        return new BomDetectingReader(input);
    }

    /**
     * Reads the next byte inside a character. End of input is rethrown
     * when lenient, and reported as an error otherwise.
     */
    protected final int nextByte() throws LocatedException {
        // Only bytes inside a character come through here. A first byte is read directly, so end
        // of input at a character boundary propagates unchanged.
        try {
            return source.read();
        } catch (EndOfInputException e) {
            if (lenient)
                throw e;
            throw new LocatedException("EOF in the middle of a character");
        }
    }

    /**
     * Indexed by ISO-8859 part number, and entry 0 is unused. Each string holds 96 chars, for
     * bytes 160 to 255.
     */
    final static String[] charsetTables = new String[] {
      null,
      "\u00A0\u00A1\u00A2\u00A3\u00A4\u00A5\u00A6\u00A7\u00A8\u00A9\u00AA\u00AB\u00AC\u00AD\u00AE\u00AF\u00B0\u00B1\u00B2\u00B3\u00B4\u00B5\u00B6\u00B7\u00B8\u00B9\u00BA\u00BB\u00BC\u00BD\u00BE\u00BF\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D0\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D7\u00D8\u00D9\u00DA\u00DB\u00DC\u00DD\u00DE\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F0\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F7\u00F8\u00F9\u00FA\u00FB\u00FC\u00FD\u00FE\u00FF",
      "\u00A0\u0104\u02D8\u0141\u00A4\u013D\u015A\u00A7\u00A8\u0160\u015E\u0164\u0179\u00AD\u017D\u017B\u00B0\u0105\u02DB\u0142\u00B4\u013E\u015B\u02C7\u00B8\u0161\u015F\u0165\u017A\u02DD\u017E\u017C\u0154\u00C1\u00C2\u0102\u00C4\u0139\u0106\u00C7\u010C\u00C9\u0118\u00CB\u011A\u00CD\u00CE\u010E\u0110\u0143\u0147\u00D3\u00D4\u0150\u00D6\u00D7\u0158\u016E\u00DA\u0170\u00DC\u00DD\u0162\u00DF\u0155\u00E1\u00E2\u0103\u00E4\u013A\u0107\u00E7\u010D\u00E9\u0119\u00EB\u011B\u00ED\u00EE\u010F\u0111\u0144\u0148\u00F3\u00F4\u0151\u00F6\u00F7\u0159\u016F\u00FA\u0171\u00FC\u00FD\u0163\u02D9",
    };
}
