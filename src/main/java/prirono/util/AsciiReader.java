package prirono.util;

/**
 * Reads 7-bit ASCII.
 */
public final class AsciiReader extends CharsetReader {
    /**
     * Returns the next character in the stream.
     * 
     * @throws LocatedException if the stream is non-ASCII or malformed.
     */
    @Override
    public char nextChar() throws LocatedException {
        final int b = source.read();
        // Bytes 128 and up go to errorOrChar, with the raw byte value as the fallback character.
        return b < 128 ? ((char)b) : errorOrChar((char)b, "Not 7-bit ASCII: " + b);
    }

    /**
     * Constructs an ASCII reader.
     * 
     * @param source byte source.
     */
    public AsciiReader(ByteSource source) { super(source); }
}
