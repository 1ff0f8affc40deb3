/*
 * Static helpers that turn properties, arrays, maps, deques and numbers into display strings,
 * expand %-placeholders, decode and quote escaped literals, classify characters, guess a byte
 * encoding and split strings. Most builders collect output in a TextBuffer, and many print
 * "(null)" for a null container. Several methods feed each other: split supplies the exclusions
 * for propertiesToString, objectArrayToString backs describe and format's log text, humanReadable
 * groups digits through formatLong and groupDigits, and quote relies on isPrintable.
 */
package prirono.util;

import java.util.Enumeration;
import java.util.Properties;

import prirono.Log2;
import prirono.sysinfo.SystemInfo;
import prirono.collections.util.BaseCollection;
import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.Comparisons;
import prirono.collections.util.MapCollection;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RingDeque;

/**
 * A set of <code>String</code>-based utility methods. All methods are
 * <code>static</code>.
 */

public final class StringFormat extends StringUtil
{
    public static final String utf8Name = SystemInfo.identity("UTF8");

    public static String propertiesToString(final Properties properties,
                                            final boolean eliminateCommas,
                                            final String propertyNamesToExclude)
    {
        if (properties != null)
        {
            // The excluded names are split on commas with empty parts dropped, so "a,,b" excludes
            // "a" and "b" only; each property name is looked up in that set before it goes into
            // the heap.
            final ObjectSet exclusions = new ObjectSet();
            if (propertyNamesToExclude != null)
            {
                exclusions.addAll(split(propertyNamesToExclude, ',', false));
            }
            final TextBuffer text = new TextBuffer();
            final Enumeration<?> e = properties.propertyNames();
            // The heap orders the remaining names by Comparisons.TO_STRING_ORDER, and the loop
            // below polls it until count reaches zero. The output order therefore comes from that
            // comparison, not from the order in which Properties enumerates its names.
            final PriorityHeap tree = new PriorityHeap(Comparisons.TO_STRING_ORDER, properties.size());
            while (e.hasMoreElements())
            {
                final Object element = e.nextElement();
                if (!exclusions.containsKey(element))
                {
                    tree.insert(element);
                }
            }
            while (tree.count() > 0)
            {
                final String label = (String)tree.poll();
                final String value = properties.getProperty(label);
                // Each pair is written as "name = value". With eliminateCommas every pair ends in
                // a newline, the last one included. Otherwise pairs are joined by ", " with
                // nothing after the last, e.g. "a = 1, b = 2".
                text.appendOrNull(label).appendOrNull(" = ").appendOrNull(value);
                if (eliminateCommas)
                {
                    // Actually force newlines.
                    text.putChar('\n');
                }
                else if (tree.count() > 0)
                {
                    text.appendOrNull(", ");
                }
            }
            return text.toString();
        }
        else return "(null)";
    }

    /**
     * Replaces each {@code "%"} followed by a digit or letter with the
     * parameter at that index: {@code %0} is {@code myString} itself,
     * {@code %1} the first element of {@code dObjects}, and letters count
     * on from 10 irrespective of case.  {@code "%%"} yields a single
     * {@code '%'}; any other character after a {@code '%'} is skipped.
     *
     * @return A <code>String</code> with format parameters replaced
     */
    public static String format(final String myString,
                                final Object[] dObjects)
    {
        // Holds the highest parameter index referenced so far; after the loop it decides whether
        // to log that some parameters were never used.
        int numParamsUsed = 0;
        final TextBuffer dString = new TextBuffer();
        // stringParams[0] is the pattern itself and stringParams[i] is the text of dObjects[i-1],
        // so the array indices line up with %0, %1 and so on.
        final String[] stringParams = toStringArray(dObjects, myString);
        // The current position in the string.
        int basePos = 0;
        while (true)
        {
            // The next '%' sign or -1.
            final int pos = myString.indexOf("%", basePos);
            // When no '%' is left, the rest of the pattern is copied and the loop ends; a pattern
            // without '%' is copied whole.
            if (pos < 0)
            {
                dString.appendOrNull(myString.substring(basePos));
                break;
            }
            // The text before the '%'.
            else if (basePos != pos) dString.appendOrNull(myString.substring(basePos, pos));
            // The char following the '%'.
            if (pos + 1 == myString.length())
            {
                // A '%' as the last char is logged and dropped. The text before it has already
                // been appended, so "abc%" yields "abc".
                Log2.log((Object)("{%]g7R" + myString + "{%]GGG"), 138, "{%]vSF");
                break;
            }
            else
            {
                // The lowercase char following the '%' ('%' chars convert to themselves).
                final int nextChar = Character.toLowerCase(myString.charAt(pos + 1));
                if (nextChar == '%')
                {
                    // basePos lands on the second '%', and the shared basePos++ below steps past
                    // it. "%%" therefore consumes two chars and emits one.
                    basePos = pos + 1;
                    dString.putChar('%');
                }
                else if (Character.isLetterOrDigit((char)nextChar))
                {
                    final int position;
                    if (Character.isDigit((char)nextChar))
                    {
                        position = Character.digit((char)nextChar, 10);
                    }
                    else
                    {
                        // Letters count from 10 after lower-casing, so "%a" and "%A" both select
                        // index 10. That index exists only when dObjects has at least ten
                        // elements, because stringParams has one more entry than dObjects.
                        position = nextChar - 'a' + 10;
                    }
                    basePos = pos + 1;
                    if (position < stringParams.length)
                    {
                        // Only the largest index is remembered. With two objects, "%2" alone
                        // suppresses the unused-parameter log even though %1 never appears.
                        numParamsUsed = Math.max(numParamsUsed, position);
                        dString.appendOrNull(stringParams[position]);
                    }
                    else
                    {
                        // An index past the last parameter is logged and emits nothing, and
                        // scanning resumes after the placeholder char.
                        Log2.log((Object)("{%]g7R" + myString + "{%]We9"), 138, "{%]vSF");
                    }
                }
                else
                {
                    // Unsupported character after a '%'.
                    basePos = pos + 1; 
                }
                // Step past the char following the '%'.
                basePos++;
            }
        }
        // Logs when the highest referenced index is below the number of objects, e.g. two objects
        // with only "%1" gives 1 < 2. A null dObjects leaves stringParams with length 1, so
        // nothing is logged.
        if (numParamsUsed < stringParams.length - 1)
        {
            Log2.log((Object)("{%]hJU" + objectArrayToString(dObjects) + "{%]q5k" + myString + "{%]ZTf"), 10, "{%]vSF");
        }
        return dString.toString();
    }

    /**
     * Returns an array of strings which is comprised of the {@code toString()}
     * of each element of a (potentially-{@code null}) array, except a
     * specified parameter {@code theMain} is put first.
     */
    private static String[] toStringArray(final Object[] dObjects, final String theMain)
    {
        String result[];

        if (dObjects != null)
        {
            result = new String[dObjects.length + 1];
            result[0] = theMain;
            for (int i = 0;  i < dObjects.length;  ++i)
            {
                final Object suspect = dObjects[i];
                if (suspect == null)
                {
                    // A null element becomes the text "null", so every entry after index 0 holds a
                    // String.
                    result[i + 1] = "null";
                }
                else
                {
                    result[i + 1] = suspect.toString();
                }
            }
        }
        else
        {
            result = new String[1];
            result[0] = theMain;
        }

        return result;
    }

    /**
     * Whether a code point may be written out as is rather than escaped.
     */
    public static boolean isPrintable(final int x)
    {
        boolean result;
        // At or below U+00A0, only the ASCII range 32..126 counts. Controls, DEL, the C1 range and
        // U+00A0 itself are therefore unprintable.
        if (x <= 0xA0)
        {
            result = (32 <= x && x < 127);
        }
        else if ((x|0xF) == 0xFFFF)
        {
            result = false;
        }
        else
        {
            // Character.getType gives a general category number, which is turned into a one-bit
            // mask so that several categories can be tested with a single AND.
            final int type = 1 << Character.getType(x);
            if (type == 0x40)
            {
                // Non-spacing marks count as printable only below U+F000.
                result = x < 0xF000;
            }
            else
            {
                // A category whose bit is set in 0xDF001 makes the code point unprintable; every
                // other category counts as printable.
                result = ((type & 0xDF001) == 0);
            }
        }
        return result;
    }

    public static boolean isOctalDigit(final char ch)
    {
        return (('0' <= ch) && ('7' >= ch));
    }

    /**
     * If the string starts and ends with a double quote character, the quotes
     * are stripped off.  Backslash escape sequences are then decoded to their
     * respective characters.
     * <p>
     * @param source the quoted / escaped input string.
     * @return The unquoted / unescaped output string.
     * @throws LocatedException upon reaching the end of input while decoding,
     * or upon a non-hex digit in a unicode escape.
     */

    public static String parseStringLiteral(final Labeled taskOrSts, final String source) throws LocatedException
    {
        String result = source;
        int origIn = 0;
        int offset = 0;
        // The length check matters for the one-char input consisting of a lone quote, which both
        // starts and ends with '"'. Without it, substring(1, 0) would throw.
        if (result.startsWith("\"") && result.endsWith("\"") && result.length() >= 2)
        {
            result = result.substring(1, result.length() - 1);
        }
        // Without a backslash, the (possibly unquoted) string is returned as is. Otherwise the
        // decoded text is written into retval, which never needs to grow because each escape of
        // two or more chars yields exactly one char.
        if (result.indexOf('\\') >= 0)
        {
            final char retval[] = new char[result.length()];
            try
            {
                while (origIn < result.length())
                {
                    char ch = result.charAt(origIn);
                    if (ch == '\\')
                    {
                        // A backslash as the last char makes charAt read past the end. The
                        // resulting IndexOutOfBoundsException is caught below and rethrown as the
                        // mid-escape LocatedException.
                        ch = result.charAt(++origIn);
                        switch (ch)
                        {
                            case 'b':
                                retval[offset++] = '\b'; 
                                break;

                            case 'f':
                                retval[offset++] = '\f'; 
                                break;

                            case 'n':
                                retval[offset++] = '\n'; 
                                break;

                            case 'r':
                                retval[offset++] = '\r'; 
                                break;

                            case 't':
                                retval[offset++] = '\t'; 
                                break;

                            case 'u':
                                char value = 0;
                                // Reads exactly four hex digits, most significant first, so u0041
                                // after a backslash gives 0x41, 'A'. Fewer than four chars left
                                // ends in the mid-escape exception, and a non-hex digit gets its
                                // own message.
                                for (int scale = 12;  scale >= 0;  scale -= 4)
                                {
                                    ch = result.charAt(++origIn);
                                    int digit = Character.digit(ch, 16);
                                    if (digit == -1)
                                    {
                                        throw new LocatedException(taskOrSts, "Non-hex-digit '" + ch + "' in \\uXXXX escape");
                                    }
                                    value += digit << scale;
                                }
                                retval[offset++] = value; 
                                break;

                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                                // An octal escape takes up to three digits, but a third digit only
                                // when the first is 0..3, which keeps the value within 0..0377.
                                // Backslash-101 gives 65, 'A'. Backslash-477 stops after two
                                // digits, giving char 39 followed by a literal '7'. Backslash-12x
                                // gives 10 followed by 'x'.
                                char tmpVal = (char)(ch - '0');
                                if (tmpVal <= 0x3 && origIn < result.length() - 1 && isOctalDigit(result.charAt(origIn + 1)))
                                {
                                    tmpVal = (char)((tmpVal << 3) + (result.charAt(++origIn) - '0'));
                                }
                                if (origIn < result.length() - 1  && isOctalDigit(result.charAt(origIn + 1)))
                                {
                                    tmpVal = (char)((tmpVal << 3) + (result.charAt(++origIn) - '0'));
                                }
                                retval[offset++] = (char) tmpVal; 
                                break;

                            default:
                                // Any other escaped char stands for itself, so an escaped
                                // backslash or an escaped quote yields that char alone.
                                retval[offset++] = ch;
                                break;
                        }
                    }
                    else
                    {
                        retval[offset++] = ch;
                    }
                    ++origIn;
                }
                result = new String(retval, 0, offset);
            }
            catch (final IndexOutOfBoundsException ex)
            {
                throw new LocatedException(taskOrSts, "String literal ends in mid-escape");
            }
        }
        return result;
    }

    /**
     * Formats the elements of a {@link BaseCollection} like an object array.
     */
    public static String describe(final BaseCollection bc)
    {
        // bc must not be null; its toArray elements are laid out in braces with commas between
        // them.
        return objectArrayToString(bc.toArray());
    }

    /**
     * Joins a {@link MapCollection} into a {@link String}, by pairing
     * each key with its related value, with the string "=" between each
     * key and value, and separating each pair by either a comma, or by a
     * newline (depending on whether {@code eliminateCommas} is {@code true}).
     */
    public static String joinEntriesWithNewlines(final MapCollection map, final boolean eliminateCommas)
    {
        final String separator = eliminateCommas ? "\n" : ", ";
        return StringFormat.joinEntries(map, separator);
    }
    
    public static String join(final String[] strings, final char separator)
    {
        String result;
        // Zero strings give "", and a single string is returned as the same instance, with no
        // separator added.
        if (strings.length == 0)
        {
            result = "";
        }
        else if (strings.length == 1)
        {
            result = strings[0];
        }
        else
        {
            // There's more than one String.
            int count = strings.length - 1;
            // count starts at strings.length - 1 to leave room for the separators, then adds every
            // string's length. For ["ab","c"] with ',' the array holds 1 + 3 = 4 chars, filled as
            // "ab,c".
            for (int i = 0; i < strings.length; ++i)
            {
                count += strings[i].length();
            }
            final char[] elements = new char[count];
            int offset = 0;
            for (int i = 0; i < strings.length; ++i)
            {
                if (i != 0)
                {
                    elements[offset] = separator;
                    ++offset;
                }
                final int length = strings[i].length();
                strings[i].getChars(0, length, elements, offset);
                offset += length;
            }
            result = new String(elements);
        }
        return result;
    }

    /**
     * Joins a {@link MapCollection} into a {@link String}, by pairing
     * each key with its related value, with the string "=" between each
     * key and value, and separating each pair by {@code separator}.
     */
    public static String joinEntries(final MapCollection map, final String separator)
    {
        // Pairs are emitted in the order of the map's reverseIterator.
        final BidirectionalIterator it = map.reverseIterator();
        final TextBuffer buffer = new TextBuffer();
        for (it.hasNext();  it.hasNext();)
        {
            // Key => Value
            final Object first = it.next();
            final Object second = it.currentValue();
            // hasNext is read before the pair is written, so the separator falls only between
            // pairs: two entries joined with ", " give "k1=v1, k2=v2" with nothing trailing.
            final boolean hasNext = it.hasNext();
            buffer.appendObject(first).appendChar('=').appendObject(second);
            if (hasNext)
            {
                buffer.appendOrNull(separator);
            }
        }
        return buffer.toString();
    }

    /**
     * Convert the {@link RingDeque} to a {@link String} containing its
     * elements in braces, separated by commas.
     */
    public static String listToString(final RingDeque bc)
    {
        return listToString(bc, ',');

    }

    public static String listToString(final RingDeque bc, final char separator)
    {
        String result;
        if (bc != null)
        {
            final TextBuffer buffer = new TextBuffer();
            buffer.putChar('{');
            // Elements are read by index through bc.get, with the separator only between them. An
            // empty deque gives "{}" and a null one gives "(null)".
            for (int i = 0;  i < bc.size();  ++i)
            {
                if (i != 0)
                {
                    buffer.putChar(separator);
                }
                buffer.appendObject(bc.get(i));
            }
            buffer.putChar('}');
            result = buffer.toString();
        }
        else
        {
            result = "(null)";
        }
        return result;
    }

    public static String quoteChar(final char what)
    {
        // Wraps the char in single quotes with Java-style escaping; a tab, for example, comes out
        // as backslash-t between the quotes.
        return quote('\'', String.valueOf(what), true);
    }

    private static String quote(final char quoteChar, final String what, final boolean emulateJava)
    {
        final TextBuffer result = new TextBuffer();
        result.putChar(quoteChar);
        for (int i = 0;  i < what.length();  ++i)
        {
            final char ch = what.charAt(i);
            if (ch == '\t')
            {
                result.appendOrNull("\\t");
            }
            else if (ch == '\n')
            {
                result.appendOrNull("\\n");
            }
            else if (ch == '\r')
            {
                result.appendOrNull("\\r");
            }
            else if (ch == quoteChar || ch == '\\')
            {
                // The quote char and the backslash both get a backslash prefix, so quoting the
                // text O'k with '\'' yields O\'k inside the quotes.
                result.putChar('\\').putChar(ch);
            }
            else if ((emulateJava && ch >= 127) || !isPrintable(ch))
            {
                // Without emulateJava, a high surrogate is joined with the next char into one code
                // point. If that code point is printable, it is written whole and i is advanced
                // past the low surrogate. Otherwise the high surrogate alone is escaped.
                if (!emulateJava && Character.isHighSurrogate(ch))
                {
                    final int point = what.codePointAt(i);
                    if (isPrintable(point))
                    {
                        result.putCodePoint(point);
                        ++i;
                        continue;
                    }
                }
                result.appendOrNull("\\u");
                for (int scale = 12;  scale >= 0;  scale -= 4)
                {
                    result.putChar(Character.forDigit((ch >> scale) & 0xF, 16));
                }
            }
            else
            {
                result.putChar(ch);
            }
        }
        result.putChar(quoteChar);
        return result.toString();
    }

    public static String firstLine(final String what)
    {

        String result;
        if (what == null)
        {
            result = null;
        }
        else
        {
            // Returns the text before the first '\n', or the whole string when there is none. A
            // '\r' before the newline stays in the result.
            final int position = what.indexOf('\n');
            if (position >= 0)
            {
                result = what.substring(0, position);
            }
            else
            {
                result = what;
            }
        }
        return result;
    }

    /**
     * Remove a single pair of leading and trailing quotes from a trimmed
     * string; otherwise the string is returned unchanged.
     */
    public static String unquote(final String what)
    {
        String result;
        if (what == null)
        {
            result = null;
        }
        else
        {
            final String copy = what.trim();
            int length = copy.length();
            // Strips only when the first quote is at index 0 and the next quote is the last char,
            // so text with an inner quote is left alone. When nothing is stripped, the original
            // untrimmed string comes back, so " x " stays " x ", while a string with a quoted x
            // and outer spaces yields x.
            if (length >= 2 && copy.indexOf('"') == 0 && copy.indexOf('"', 1) == length - 1)
            {
                result = copy.substring(1, length - 1);
            }
            else
            {
                result = what;
            }
        }
        return result;
    }

    /**
     * Convert a range of bytes into a {@link String} of comma-separated
     * hexadecimal values in braces.
     */
    public static String hexArrayToString(final byte[] array,
                                          final int offset,
                                          final int length)
    {
        String result;
        if (array != null)
        {
            // Each byte is masked to 0..255 and written in lower-case hex without zero padding, so
            // bytes 0x0A and 0xFF give "{a,ff}". The capacity 3 * length + 2 allows two digits and
            // a comma per byte plus the braces.
            final TextBuffer buffer = new TextBuffer(3 * length + 2);
            final int stop = offset + length;
            buffer.putChar('{');
            for (int i = offset;  i < stop;  ++i)
            {
                if (i != offset) buffer.putChar(',');
                buffer.appendOrNull(Integer.toHexString(0xFF & array[i]));
            }
            buffer.putChar('}');
            result = buffer.toString();
        }
        else
        {
            result = "(null)";
        }
        return result;
    }

    public static String humanReadable(long number)
    {
        int powers = 0;
        // Divides out whole thousands only while the magnitude is at least 10000 and the value
        // divides by 1000 exactly. For 12000000, the first pass gives 12000 with powers 1 and the
        // second gives 12 with powers 2, so the result is "12 M". For 5000000, the loop stops at
        // 5000 with powers 1, giving "5000 k". For 123456 there is no division, giving "123'456".
        while ((number >= 10000 || number <= -10000) && number % 1000 == 0)
        {
            number /= 1000;
            powers++;
        }
        String result = formatLong(number);
        if (powers > 0)
        {
            result += " " + ".kMGTPEZY".charAt(powers);
        }
        return result;
    }

    public static String formatInt(final int number)
    {
        return groupInt(number, '\'');
    }

    public static String formatLong(final long number)
    {
        return groupLong(number, '\'');
    }

    public static String groupInt(final int number, final char separator)
    {
        String result;
        final String attempt = Integer.toString(number);
        // Values strictly between -10000 and 10000 are left ungrouped, so 9999 stays "9999" while
        // 10000 becomes "10'000" when the separator is '\''.
        if ((10000 > number) && (number > -10000))
        {
            result = attempt;
        }
        else
        {
            result = groupDigits(attempt, separator);
        }
        return result;
    }

    public static String groupLong(final long number, final char separator)
    {
        String result;
        final String attempt = Long.toString(number);
        if ((10000 > number) && (number > -10000))
        {
            result = attempt;
        }
        else
        {
            result = groupDigits(attempt, separator);
        }
        return result;
    }

    static String groupDigits(final String number, final char separator)
    {
        String result;
        // A leading minus is set aside and the remaining digits are grouped recursively, so
        // "-1234567" gives "-1'234'567".
        if (number.startsWith("-"))
        {
            final TextBuffer buffer = new TextBuffer(4 * number.length() / 3 + 1);
            buffer.putChar('-');
            buffer.appendOrNull(groupDigits(number.substring(1), separator));
            result = buffer.toString();
        }
        else
        {
            int length = number.length();
            if (length > 4)
            {
                final TextBuffer buffer = new TextBuffer(4 * length / 3 + 1);
                // The first group holds (length-1)%3+1 digits, so every later group is exactly
                // three. For "1234567", length 7 gives first=1 and cuts at 1, 4 and 7, producing
                // "1'234'567". For "10000", first=2 gives "10'000".
                int first = ((length - 1) % 3) + 1;
                int last = 0;
                while (first <= length)
                {
                    if (last != 0) buffer.putChar(separator);
                    buffer.appendSubstring(number, last, first);
                    last = first;
                    first += 3;
                }
                result = buffer.toString();
            }
            else
            {
                result = new TextBuffer().appendOrNull(number).toString();
            }
        }
        return result;
    }

    /**
     * Convert an array of objects into a {@link String}, using
     * {@link TextBuffer#appendObject(Object)}.
     */
    public static String objectArrayToString(final Object[] array)
    {
        return array == null ? "(null)" : objectRangeToString(array, 0, array.length);
    }

    /**
     * offset and length must stay inside the array. Each element goes through appendObject,
     * separated by the given char and enclosed in braces; a length of 0 gives "{}".
     */
    public static String objectArrayToString(final Object[] array,
                                             final int offset,
                                             final int length,
                                             final char separator)
    {
        String result;
        if (array != null)
        {
            final TextBuffer buffer = new TextBuffer();
            final int stop = offset + length;
            buffer.putChar('{');
            for (int i = offset;  i < stop;  ++i)
            {
                if (i != offset) buffer.putChar(separator);
                buffer.appendObject(array[i]);
            }
            buffer.putChar('}');
            result = buffer.toString();
        }
        else
        {
            result = "(null)";
        }
        return result;
    }

    /**
     * Convert a range of an array of objects into a {@link String}, using
     * {@link TextBuffer#appendObject(Object)} with ',' as the separator.
     */
    public static String objectRangeToString(final Object[] array,
                                             final int offset,
                                             final int length)
    {
        return objectArrayToString(array, offset, length, ',');
    }
    
    public static String longRangeToString(final long[] array,
                                           final int offset,
                                           final int length)
    {
        String result;
        if (array != null)
        {
            final TextBuffer buffer = new TextBuffer();
            final int stop = offset + length;
            buffer.putChar('{');
            for (int i = offset;  i < stop;  ++i)
            {
                if (i != offset) buffer.putChar(',');
                buffer.appendLong(array[i]);
            }
            buffer.putChar('}');
            result = buffer.toString();
        }
        else
        {
            result = "(null)";
        }
        return result;
    }

    public static String intRangeToString(final int[] array,
                                          final int offset,
                                          final int length)
    {
        String result;
        if (array != null)
        {
            final TextBuffer buffer = new TextBuffer();
            final int stop = offset + length;
            buffer.putChar('{');
            for (int i = offset;  i < stop;  ++i)
            {
                if (i != offset) buffer.putChar(',');
                // Uses the same brace-and-comma layout as longRangeToString, but writes each
                // element with writeInt.
                buffer.writeInt(array[i]);
            }
            buffer.putChar('}');
            result = buffer.toString();
        }
        else
        {
            result = "(null)";
        }
        return result;
    }

    public static String longArrayToString(final long[] array) {
        String result;
        if (array != null)
        {
            result = longRangeToString(array, 0, array.length);
        }
        else
        {
            result = "(null)";
        }
        return result;
    }

    public static boolean isAscii(final String what)
    {
        boolean result = false;
        int i = 0;
        while (i < what.length())
        {
            if (what.charAt(i) > 127)
            {
                result = false;
                break;
            }
            ++i;
        }
        // The flag is true only when the loop reached the end without meeting a char above 127, so
        // an empty string counts as ASCII.
        if (i == what.length())
        {
            result = true;
        }
        return result;
    }

    /**
     * Upper-cases the first character and lower-cases the rest.
     */
    public static String capitalizeWord(final String what)
    {
        // Empty input is returned unchanged. Otherwise the first char is upper-cased and
        // decapitalize lowers the rest, so "hELLO" gives "Hello".
        return what.length() != 0 ? Character.toUpperCase(what.charAt(0)) + decapitalize(what.substring(1)) : what;
    }

    /**
     * Guesses the encoding of {@code length} bytes starting at {@code offset},
     * wrapping around to the start of {@code data}: "UTF8" if they form
     * valid UTF-8, else "Cp1252" if any byte lies in 0x80..0x9F, else "8859_1".
     */
    public static String guessEncoding(final byte[] data, int offset, final int length)
    {
        int count = 0;
        int position = offset;
        // Continuation bytes still expected in the current UTF-8 sequence.
        int pending = 0;
        while (count < length)
        {
            // Positions past the end wrap to index 0, treating data as a ring; with a 4-byte
            // array, offset 3 and length 2 read indices 3 and then 0.
            if (position >= data.length)
            {
                position = 0;
            }
            final int value = data[position] & 0xFF;
            // Each byte is classified by its value: below 0x80 ASCII, 0x80..0xBF continuation,
            // 0xC0..0xDF lead of a two-byte sequence, 0xE0..0xEF three-byte, 0xF0..0xF4 four-byte.
            // A byte out of place breaks the loop, leaving count below length.
            if (value < 0x80)
            {
                if (pending != 0) break;
            }
            else if (value < 0xC0)
            {
                if (pending == 0) break;
                --pending;
            }
            else if (value < 0xE0)
            {
                if (pending != 0) break;
                pending = 1;
            }
            else if (value < 0xF0)
            {
                if (pending != 0) break;
                pending = 2;
            }
            else
            {
                if (value >= 0xF5 || pending != 0) break;
                pending = 3;
            }
            ++count;
            ++position;
        }
        // UTF-8 is rejected either by an early break or by a sequence cut off at the end, as with
        // 0xC3 as the last byte, which leaves pending at 1.
        if (count != length || pending != 0)
        {
            // The second pass restarts from the caller's offset, which the first pass never
            // changed because it advanced position instead.
            for (int i = 0;  i < length;  ++i, ++offset)
            {
                if (offset >= data.length)
                {
                    offset = 0;
                }
                // Bytes are signed, so values below -96 are exactly the unsigned range 0x80..0x9F.
                if (data[offset] < -96)
                {
                    return "Cp1252";
                }
            }
            return "8859_1";
        }
        return "UTF8";
    }

    /**
     * Splits {@code what} at each {@code separator}.  Empty parts are kept
     * only if {@code keepEmpty} is {@code true}.
     */
    public static String[] split(final String what, final char separator, final boolean keepEmpty)
    {
        final int length = what.length();
        int count = 0;
        int end;
        // The first pass only counts parts, so the result array can be sized exactly; the second
        // pass repeats the same walk to fill it. start runs up to length inclusive, so a trailing
        // separator yields a final empty part: "a,b," gives ["a","b",""] with keepEmpty and
        // ["a","b"] without. An empty string gives [""] or [].
        for (int start = 0;  start <= length;  start = end + 1)
        {
            end = what.indexOf(separator, start);
            if (end < 0)
            {
                end = length;
            }
            if (keepEmpty || end > start)
            {
                ++count;
            }
        }
        final String[] result = new String[count];
        int index = 0;
        for (int start = 0;  start <= length;  start = end + 1)
        {
            end = what.indexOf(separator, start);
            if (end < 0)
            {
                end = length;
            }
            if (keepEmpty || end > start)
            {
                result[index++] = what.substring(start, end);
            }
        }
        return result;
    }
}
