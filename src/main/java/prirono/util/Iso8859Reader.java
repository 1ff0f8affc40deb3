package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * A table-driven character reader for ISO-8859-1 and ISO-8859-2.
 */
public final class Iso8859Reader extends CharsetReader {
    private final String table;

    /**
     * Creates a reader for the given single-byte encoding.
     * Bytes from 160 up are looked up in the encoding's table.
     * 
     * @param encoding the encoding index.
     * @param source byte source.
     * @throws UnsupportedEncodingException if the character set not supported.
     */
    public Iso8859Reader(final int encoding, final ByteSource source) throws UnsupportedEncodingException {
        super(source);
        // The encoding index is the ISO-8859 part number used in charsetTables.
        if (encoding < 0 || encoding >= charsetTables.length)
            throw new UnsupportedEncodingException("ISO_8859_"+encoding);
        table = charsetTables[encoding];
    }

    @Override
    public char nextChar() throws LocatedException {
        final int b = source.read();
        char result;
        if (b < 128) {
            result = ((char)b);
        } else if (b < 160) {
            // Bytes 128 to 159 have no table entry and go to errorOrChar.
            result = errorOrChar((char)b, "Invalid ISO-8859-X byte: " + b);
        } else {
            // Each table holds 96 chars, so b-160 runs from 0 to 95.
            result = table.charAt(b-160);
        }
        return result;
    }
}
