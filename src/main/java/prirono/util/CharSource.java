package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * Sequential access to a series of {@code char}s.
 */
public abstract class CharSource
{
    /**
     * Consume the next {@code char} in the {@link CharSource}.
     */
    public abstract char nextChar() throws LocatedException;

    /**
     * When {@code false}, the error helpers below throw a
     * {@link LocatedException}; when {@code true}, they return a
     * substitute {@code char} instead.
     */
    public boolean lenient;

    /**
     * Either a {@link LocatedException} is thrown, or U+FFFD is returned,
     * depending on {@link #lenient}.
     */
    protected final char errorOrReplacement(final String message) throws LocatedException
    {
        // U+FFFD is the Unicode replacement character for input that cannot be decoded.
        return this.errorOrChar((char)0xFFFD, message);
    }

    /**
     * Either a {@link LocatedException} is thrown, or {@code x} is returned,
     * depending on {@link #lenient}.
     */
    protected final char errorOrChar(final char x, final String message) throws LocatedException
    {
        // The exception is thrown when lenient is false, which is the field's default, so a new
        // source throws until lenient is set.
        if (!lenient) throw new LocatedException(message);
        return x;
    }

    /**
     * @return a {@link CharSource} for the given encoding; this base
     * implementation returns {@code null}.
     */
    public CharSource setEncoding(final String encoding) throws UnsupportedEncodingException
    {
        return null;
    }

    public boolean canChangeEncoding()
    {
        // The base source never changes its encoding.
        return false;
    }
}
