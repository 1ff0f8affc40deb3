/*
 * String helpers for changing case, turning code points into text and cutting chars off the end of
 * a string.
 */
package prirono.util;

public class StringUtil
{
    public static String decapitalize(String str)
    {
        final int length = str.length();
        // Scans for the first char whose lower-case form differs. If there is none, the input
        // instance itself is returned. From that char onward every char is lowered into a buffer
        // after the unchanged prefix, so "abCd" keeps "ab" and yields "abcd".
        for (int offset = 0;  offset != length;  ++offset)
        {
            final char oldChar = str.charAt(offset);
            final char newChar = Character.toLowerCase(oldChar);
            if (newChar != oldChar)
            {
                final TextBuffer buffer = new TextBuffer(length);
                if (offset > 0) buffer.appendSubstring(str, 0, offset);
                buffer.putChar(newChar);
                for (int i = offset; ++i != length;)
                {
                    buffer.putChar(Character.toLowerCase(str.charAt(i)));
                }
                str = buffer.toString();
                break;
            }
        }
        return str;
    }
    
    public static String codePointToString(final int codePoint)
    {
        // Code points above U+FFFF need a surrogate pair, so they go through putCodePoint; smaller
        // values are cast to a single char.
        return codePoint > 0xFFFF ? new TextBuffer(2).putCodePoint(codePoint).toString() : String.valueOf((char)codePoint);
    }

    public static String capitalize(String str)
    {
        final int length = str.length();
        // Works the same way as decapitalize, using upper case.
        for (int offset = 0;  offset != length;  ++offset)
        {
            final char oldChar = str.charAt(offset);
            final char newChar = Character.toUpperCase(oldChar);
            if (newChar != oldChar)
            {
                final TextBuffer buffer = new TextBuffer(length);
                if (offset > 0) buffer.appendSubstring(str, 0, offset);
                buffer.putChar(newChar);
                for (int i = offset; ++i != length;)
                {
                    buffer.putChar(Character.toUpperCase(str.charAt(i)));
                }
                str = buffer.toString();
                break;
            }
        }
        return str;
    }

    public static String chop(final String string, final int numberOfChars)
    {
        final int trimmedLength = string.length() - numberOfChars;
        // A count at or above the length gives "", e.g. chop("ab", 5). The count must not be
        // negative, or trimmedLength exceeds the length and substring throws.
        return string.length() <= numberOfChars ? "" : string.substring(0, trimmedLength);
    }

    public static String chopLast(final String string)
    {
        return chop(string, 1);
    }
}
