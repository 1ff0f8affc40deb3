package prirono;

/**
 * Holds one of the engine's hidden string literals as it is written. The text is kept and
 * handed back unchanged; callers use the holder itself, e.g. as a lock.
 */
final class StringDecoder
{
    private final String text;

    private StringDecoder(String text)
    {
        this.text = text;
    }

    static StringDecoder of(String text)
    {
        return new StringDecoder(text);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
