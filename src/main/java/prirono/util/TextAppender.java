/*
 * Abstract text sink whose convenience appends reduce to the two abstract primitives, appendChar
 * and appendString, or hand the appender to a Transformer2. A subclass supplies the primitives and
 * may override the rest for speed; ensureCapacity is a do-nothing hook for presizing.
 */
package prirono.util;

public abstract class TextAppender {
    public TextAppender appendChars(char[] chars, int offset, int length) {
        return this.appendString(new String(chars, offset, length));
    }

    public TextAppender appendRepeated(char c, int count) {
        this.ensureCapacity(count);

        for (int i = 0; i < count; ++i) {
            this.appendChar(c);
        }

        return this;
    }

    /**
     * A Transformer2 writes itself through appendTo; anything else, null included, goes through
     * String.valueOf, so null appears as "null" here, not "(null)".
     */
    public final TextAppender appendObject(Object obj) {
        return obj instanceof Transformer2 ? this.appendTo((Transformer2) obj) : this.appendString(String.valueOf(obj));
    }

    public final TextAppender appendOrNull(String text) {
        return this.appendString(text == null ? "(null)" : text);
    }

    /**
     * Takes the int path when the value survives a round trip through int: 5L uses appendInt,
     * 5000000000L is formatted as a String.
     */
    public TextAppender appendLong(long val) {
        int l = (int) val;
        return val == (long) l ? this.appendInt(l) : this.appendString(String.valueOf(val));
    }

    /**
     * The source writes itself into this appender; the return value is this either way, not what
     * transform returns.
     */
    public final TextAppender appendTo(Transformer2 source) {
        TextAppender result = this;
        if (source == null) {
            result = this.appendString("(null)");
        } else {
            source.transform(this);
        }
        return result;
    }

    public TextAppender appendCodePoint(int cp) {
        if (cp <= 65535) {
            this.appendChar((char) cp);
        } else {
            this.appendString(StringUtil.codePointToString(cp));
        }

        return this;
    }

    protected void ensureCapacity(int count) {
    }

    public TextAppender appendSubstring(String str, int begin, int end) {
        return this.appendString(str.substring(begin, end));
    }

    public final TextAppender appendFrom(String str, int begin) {
        return this.appendSubstring(str, begin, str.length());
    }

    public TextAppender appendInt(int val) {
        return this.appendString(String.valueOf(val));
    }

    public abstract TextAppender appendChar(char c);

    protected abstract TextAppender appendString(String str);
}
