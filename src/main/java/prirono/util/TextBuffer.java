/*
 * Keeps text in a growable char array whose first count chars are live and whose remainder is
 * spare capacity with stale contents. It implements TextAppender's primitives by writing into that
 * array directly, and adds in-place edits: trimming, range replacement, insertion, search and
 * newline rewriting. Methods that lengthen the text reserve room first with ensureCapacity, given
 * the number of chars to add; writeDigits does not, and relies on writeInt and appendLong having
 * reserved room for the whole number. Numbers are written in chunks below 100000, each emitted
 * right to left without division.
 */
package prirono.util;

import java.io.IOException;
import java.io.Writer;
import java.util.NoSuchElementException;

public final class TextBuffer extends TextAppender implements Transformer2 {
    private char[] buffer;
    private int count;

    /**
     * Reserves 11 chars, the length of "-2147483648", then writes sign and digits without building
     * a String. Integer.MIN_VALUE is written literally because negating it overflows back to
     * itself. Values from 100000 up are split into val / 100000, written unpadded, and the last
     * five digits, zero-padded: 1000042 gives "10" then "00042".
     */
    public TextBuffer writeInt(int val) {
        TextBuffer r = this;
        this.ensureCapacity(11);
        if (val < 0) {
            if (val == Integer.MIN_VALUE) {
                return this.putString("-2147483648");
            }

            val = -val;
            this.buffer[this.count++] = 45;
        }

        if (val == Integer.MAX_VALUE) {
            r = this.putString("2147483647");
        } else if (val < 100000) {
            this.writeDigits(false, val);
        } else {
            int high = val / 100000;
            this.writeDigits(false, high);
            this.writeDigits(true, val - high * 100000);
        }

        return r;
    }

    public TextBuffer putChar(char ch) {
        if (this.buffer.length < this.count + 1) {
            this.ensureCapacity(1);
        }

        this.buffer[this.count++] = ch;
        return this;
    }

    /**
     * A null argument becomes the text "(null)"; the array is sized to exactly the text, so the
     * first later append grows it.
     */
    public TextBuffer(String str) {
        str = str == null ? "(null)" : str;
        this.buffer = new char[str.length()];
        this.appendOrNull(str);
    }

    /**
     * Removes chars at or below ' ' (spaces and control chars) from both ends of the region
     * starting at minLength; the first minLength chars are left as they are. Example, minLength 2
     * and "ab  x  ": the tail trim leaves count 5, the head scan stops at index 4, and "x" is
     * moved to index 2, giving "abx".
     */
    public TextBuffer trimFrom(int minLength) {
        while (this.count > minLength && this.buffer[this.count - 1] <= ' ') {
            --this.count;
        }

        if (this.count > minLength) {
            int beginIx = minLength;

            // No bound check is needed: after the tail trim buffer[count - 1] is above ' ', so
            // this scan stops at or before it.
            while (this.buffer[beginIx] <= ' ') {
                ++beginIx;
            }

            if (beginIx > minLength) {
                System.arraycopy(this.buffer, beginIx, this.buffer, minLength, this.count - beginIx);
                this.count -= beginIx - minLength;
            }

            return this;
        } else {
            return this;
        }
    }

    @Override
    public TextAppender appendLong(long val) {
        TextAppender result = this;
        if (val == (long) ((int) val)) {
            result = this.writeInt((int) val);
        } else {
            this.ensureCapacity(20);
            if (val < 0L) {
                if (val == Long.MIN_VALUE) {
                    return this.putString("-9223372036854775808");
                }

                val = -val;
                this.buffer[this.count++] = 45;
            }

            if (val == Long.MAX_VALUE) {
                result = this.appendOrNull("9223372036854775807");
            } else {
                boolean afterDigit = false;
                if (val >= 10000000000L) {
                    // At most 922337203, so it is split again at 100000 to keep each writeDigits
                    // argument below 100000.
                    int high = (int) (val / 10000000000L);
                    if (high < 100000) {
                        this.writeDigits(false, high);
                    } else {
                        int upper = high / 100000;
                        this.writeDigits(false, upper);
                        this.writeDigits(true, high - upper * 100000);
                    }

                    val -= (long) high * 10000000000L;
                    afterDigit = true;
                }

                int middle = (int) (val / 100000L);
                this.writeDigits(afterDigit, middle);
                // (int) val and middle * 100000 can both wrap, since val may still be up to
                // 9999999999, but int arithmetic is modular, so their difference is still the
                // exact last five digits.
                this.writeDigits(true, (int) val - middle * 100000);
            }
        }

        return result;
    }

    @Override
    public TextAppender appendSubstring(String str, int start, int end) {
        if (start <= end) {
            if (str.length() < end) {
                end = str.length();
            }

            int charCount = end - start;
            this.ensureCapacity(charCount);
            str.getChars(start, end, this.buffer, this.count);
            this.count += charCount;
        }

        return this;
    }

    // Writes a number below 100000; with fixedWidth it is zero-padded to five digits.
    private void writeDigits(boolean fixedWidth, int val) {
        // End position of the number: five places on for fixed width, otherwise one place per
        // digit, so count 0 and val 42 end at 2. Nothing here grows the array, and val must be
        // below 100000.
        int origOffset = this.count + 5;
        if (!fixedWidth && val < 10000) {
            if (val < 100) {
                origOffset -= val < 10 ? 4 : 3;
            } else {
                origOffset -= val < 1000 ? 2 : 1;
            }
        }

        int ix = origOffset;
        int quotient;
        // Writes digits right to left from the end position. The quotient step is exact for val
        // below 100000; its product can pass Integer.MAX_VALUE, which is why the shift is
        // unsigned.
        for (; val >= 10; val = quotient) {
            // val / 10 without a division
            quotient = (val >>> 1) * 52429 >>> 18;
            ix--;
            this.buffer[ix] = (char) (val - quotient * 10 + 48);
        }

        ix--;
        this.buffer[ix] = (char) (val + 48);

        // Fills the gap a short fixed-width value leaves, so 42 becomes "00042"; unpadded values
        // leave no gap.
        while (ix > this.count) {
            --ix;
            this.buffer[ix] = '0';
        }

        this.count = origOffset;
    }

    public void writeTo(Writer writer) throws IOException {
        writer.write(this.buffer, 0, this.count);
    }

    public TextBuffer() {
        this(16);
    }

    /**
     * endIx is used as the number of chars to replace starting at beginIx, not as an end index,
     * and is cut back so the range stops at count. Equal lengths overwrite in place; otherwise the
     * tail is moved first so newText cannot clobber it. Example on "hello world": (0, 5, "hi")
     * moves " world" to index 2 and gives "hi world". Negative arguments throw
     * IndexOutOfBoundsException.
     */
    public TextBuffer replaceRange(int beginIx, int endIx, String newText) {
        if (beginIx >= 0 && endIx >= 0) {
            int valueLength = newText.length();
            if (this.count < beginIx + endIx) {
                endIx = this.count - beginIx;
            }

            this.ensureCapacity(beginIx + valueLength - endIx);
            if (valueLength == endIx) {
                newText.getChars(0, valueLength, this.buffer, beginIx);
            } else {
                int tailStart = beginIx + endIx;
                int tailCount = this.count - tailStart;
                System.arraycopy(this.buffer, tailStart, this.buffer, beginIx + valueLength, tailCount);
                newText.getChars(0, valueLength, this.buffer, beginIx);
                this.count += valueLength - endIx;
            }

            return this;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public TextBuffer(int capacity) {
        this.buffer = new char[capacity];
        this.count = 0;
    }

    /**
     * An empty str matches at beginIx itself when beginIx is at most count. Otherwise only
     * positions up to count - strLength are tried, so a match never runs past the text, and the
     * first char is checked before the rest.
     */
    public int indexOf(String str, int beginIx) {
        int strLength = str.length();
        if (strLength == 0) {
            return beginIx > this.count ? -1 : beginIx;
        } else {
            int limitIx = this.count - strLength;
            char firstChar = str.charAt(0);

            label53:
            for (int ix = beginIx; ix <= limitIx; ++ix) {
                if (this.buffer[ix] == firstChar) {
                    for (int offset = 1; offset < str.length(); ++offset) {
                        char ch = str.charAt(offset);
                        if (this.buffer[ix + offset] != ch) {
                            continue label53;
                        }
                    }

                    return ix;
                }
            }

            return -1;
        }
    }

    /**
     * The tail from beginIx is shifted right by other's length before other's chars are copied
     * into the gap; the reverse order would overwrite text not yet moved.
     */
    public TextBuffer insertBuffer(int beginIx, TextBuffer other) {
        int otherCount = other.count;
        if (otherCount != 0) {
            this.ensureCapacity(otherCount);
            System.arraycopy(this.buffer, beginIx, this.buffer, beginIx + otherCount, this.count - beginIx);
            System.arraycopy(other.buffer, 0, this.buffer, beginIx, otherCount);
            this.count += otherCount;
        }

        return this;
    }

    @Override
    public TextAppender transform(TextAppender dest) {
        dest.appendChars(this.buffer, 0, this.count);
        return dest;
    }

    public void clear() {
        this.setLength(0);
    }

    // Replaces each "\n" or "\r\n" with the given string; a string of at most one char is handled in place.
    public TextBuffer replaceNewlines(String newlineString) {
        int newlineLen = newlineString.length();
        // An empty replacement deletes line breaks; a one-char replacement turns each break into
        // that char. "\r\n" counts as one break and a lone '\r' is kept. The text cannot grow
        // here, so j never passes k and the copy runs in place.
        if (newlineLen <= 1) {
            boolean hasReplacement = newlineLen == 1;
            char replacement = hasReplacement ? newlineString.charAt(0) : ' ';
            int j = 0;

            for (int k = 0; k < this.count; ++k) {
                char ch = this.buffer[k];
                if (ch == '\r' && k + 1 < this.count && this.buffer[k + 1] == '\n') {
                    ++k;
                } else if (ch != '\n') {
                    this.buffer[j] = ch;
                    ++j;
                    continue;
                }

                if (hasReplacement) {
                    this.buffer[j] = replacement;
                    ++j;
                }
            }

            this.count = j;
            return this;
        }

        // First pass computes the final length; then the text is rebuilt from the back so no
        // unread char is overwritten. Example: "a\nb" with "<br>" gives newCount 6, 'b' lands at
        // 5, the replacement fills 1 to 4 and 'a' stays at 0. With no break found the buffer is
        // left untouched.
        int newCount = 0;
        boolean found = false;

        for (int k = 0; k < this.count; ++k) {
            char ch = this.buffer[k];
            if (ch == '\r' && k + 1 < this.count && this.buffer[k + 1] == '\n') {
                newCount += newlineLen;
                ++k;
                found = true;
            } else if (ch != '\n') {
                ++newCount;
            } else {
                newCount += newlineLen;
                found = true;
            }
        }

        if (found) {
            if (this.count > newCount) {
                throw new RuntimeException("{%]ZA1");
            }

            this.ensureCapacity(newCount - this.count);
            int k = newCount - 1;

            for (int i = this.count - 1; i >= 0; --i) {
                char ch = this.buffer[i];
                if (ch == '\n') {
                    // Steps over the '\r' of a "\r\n" pair so the pair yields a single
                    // replacement, matching the first pass.
                    if (i > 0 && this.buffer[i - 1] == '\r') {
                        --i;
                    }

                    k -= newlineLen;

                    for (int j = 0; j < newlineString.length(); ++j) {
                        this.buffer[k + j + 1] = newlineString.charAt(j);
                    }
                } else {
                    this.buffer[k] = ch;
                    --k;
                }
            }

            this.count = newCount;
        }

        return this;
    }

    @Override
    public TextAppender appendChars(char[] chars, int offset, int length) {
        if (this.buffer.length < this.count + length) {
            this.ensureCapacity(length);
        }

        System.arraycopy(chars, offset, this.buffer, this.count, length);
        this.count += length;
        return this;
    }

    // Inserts the contents of replaceWith after each occurrence of replaceChar.
    public TextBuffer insertAfterEach(char replaceChar, TextBuffer replaceWith) {
        // An empty replaceWith or no occurrence returns at once. Otherwise the array grows once,
        // by valueLength per occurrence, and chars are moved from the back so none is overwritten
        // before it is read. Example: "a,b" with ',' and "X" gives "a,Xb".
        int valueLength = replaceWith.length();
        if (valueLength == 0) {
            return this;
        } else {
            int replaceCount = 0;

            for (int i = 0; i < this.count; ++i) {
                if (this.buffer[i] == replaceChar) {
                    ++replaceCount;
                }
            }

            if (replaceCount == 0) {
                return this;
            } else {
                int deltaCount = valueLength * replaceCount;
                this.ensureCapacity(deltaCount);
                int srcIx = this.count - 1;

                for (int targetIx = this.count + deltaCount - 1; srcIx >= 0; --srcIx) {
                    char ch = this.buffer[srcIx];
                    if (ch == replaceChar) {
                        int startIx = targetIx - valueLength;

                        for (int j = 0; j < valueLength; ++j) {
                            this.buffer[startIx + j + 1] = replaceWith.buffer[j];
                        }

                        targetIx = startIx - 1;
                        this.buffer[startIx] = replaceChar;
                    } else {
                        this.buffer[targetIx] = ch;
                        --targetIx;
                    }
                }

                this.count += deltaCount;
                return this;
            }
        }
    }

    public char lastChar() {
        if (this.count == 0) {
            throw new NoSuchElementException();
        } else {
            return this.buffer[this.count - 1];
        }
    }

    public TextBuffer putCodePoint(int cp) {
        // Below 65536 one char is written; casting adjCp gives the same char as cp, since
        // subtracting 65536 leaves the low 16 bits unchanged. Larger code points become a
        // surrogate pair from the top and bottom ten bits of adjCp: U+1F600 gives adjCp 0xF600,
        // high 0xD83D and low 0xDE00.
        int adjCp = cp - 65536;
        TextBuffer result = this;
        if (adjCp < 0) {
            result = this.putChar((char) adjCp);
        } else {
            this.putChar((char) ('\ud800' + (adjCp >> 10)));
            this.putChar((char) ('\udc00' + (adjCp & 1023)));
        }

        return result;
    }

    @Override
    public TextAppender appendString(String str) {
        return this.putString(str);
    }

    public TextAppender appendBuffer(TextBuffer other) {
        // A null other appends "(null)"; otherwise other's live chars are copied straight from its
        // array.
        TextAppender result = this;
        if (other == null) {
            result = this.appendOrNull("(null)");
        } else {
            this.ensureCapacity(other.length());
            System.arraycopy(other.buffer, 0, this.buffer, this.count, other.length());
            this.count += other.length();
        }

        return result;
    }

    @Override
    protected void ensureCapacity(int capacity) {
        if (this.buffer.length < this.count + capacity) {
            char[] newBuffer = new char[Math.max(this.buffer.length * 3 / 2, this.count + capacity + 1)];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
            this.buffer = newBuffer;
        }
    }

    public TextBuffer dropLast(int charCount) {
        // Negative counts throw IllegalArgumentException; counts at or past the length empty the
        // buffer.
        if (charCount >= 0) {
            if (charCount >= this.count) {
                this.count = 0;
            } else {
                this.count -= charCount;
            }

            return this;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public int length() {
        return this.count;
    }

    public void setLength(int newLength) {
        // Shrinking only moves count; growing pads with '\0' chars.
        if (newLength <= this.count) {
            this.count = newLength;
        } else {
            this.ensureCapacity(newLength - this.count);

            while (this.count < newLength) {
                this.buffer[this.count++] = 0;
            }
        }
    }

    public boolean isEmpty() {
        return this.count == 0;
    }

    public TextBuffer putString(String str) {
        int length = str.length();
        this.ensureCapacity(length);
        str.getChars(0, length, this.buffer, this.count);
        this.count += length;
        return this;
    }

    public TextBuffer trim() {
        return this.trimFrom(0);
    }

    public void setCharAt(int index, char ch) {
        if (index >= this.count) {
            throw new IndexOutOfBoundsException();
        } else {
            this.buffer[index] = ch;
        }
    }

    @Override
    public TextAppender appendRepeated(char ch, int repeatCount) {
        this.ensureCapacity(repeatCount);

        for (int i = 0; i < repeatCount; ++i) {
            this.buffer[this.count++] = ch;
        }

        return this;
    }

    @Override
    public TextAppender appendCodePoint(int cp) {
        return this.putCodePoint(cp);
    }

    @Override
    public TextAppender appendChar(char ch) {
        return this.putChar(ch);
    }

    public String substring(int beginIx, int endIx) {
        return new String(this.buffer, beginIx, endIx - beginIx);
    }

    @Override
    public TextAppender appendInt(int val) {
        return this.writeInt(val);
    }

    @Override
    public String toString() {
        return new String(this.buffer, 0, this.count);
    }
}
