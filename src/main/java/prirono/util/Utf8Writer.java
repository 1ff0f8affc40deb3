/*
 * TextAppender that encodes text as UTF-8 into a RingBuffer, either one passed in or a new one.
 * toString decodes the buffer back to text, and writeAllTo drains it to a ByteWriter.
 */
package prirono.util;

public final class Utf8Writer extends TextAppender implements ItemRanker {

  final public RingBuffer buffer;

  @Override
  protected void ensureCapacity(int capacity) {
    buffer.ensureWritable(capacity);
  }

  @Override
  public TextAppender appendChar(char c) {
    // ASCII chars take a one-byte path; any other char goes through encodeChar on its own, so each
    // UTF-16 half of a surrogate pair becomes its own three-byte sequence.
    if (c < 128) {
      buffer.writeByte(c);
    } else {
      encodeChar(buffer, c);
    }
    return this;
  }

  @Override
  public TextAppender appendCodePoint(int cp) {
    encodeChar(buffer, cp);
    return this;
  }

  @Override
  protected TextAppender appendString(String o) {
    // Whole strings are handled by RingBuffer.appendString, not by encodeChar.
    buffer.appendString(o);
    return this;
  }

  @Override
  public String toString() {
    return buffer.asUtf8String();
  }

  public Utf8Writer(RingBuffer b) {
    buffer = b;
  }

  public Utf8Writer() {
    buffer = new RingBuffer();
  }

  @Override
  public int writeAllTo(ByteWriter r) {
    return buffer.writeAllTo(r);
  }

  /**
   * Uses the range limits 0x7F, 0x7FF and 0xFFFF to choose one to four bytes; for example, 0xE9
   * gives (3 + 0xC0) = 0xC3, then (0x29 | 0x80) = 0xA9.
   */
  public static void encodeChar(RingBuffer writer, final int c) {
    if (c <= 127) {
      writer.writeByte(c);
    } else {
      if (c <= 0x7ff) {
        writer.writeByte((c >> 6) + 0xc0);
      } else {
        if (c <= 0xffff) {
          writer.writeByte((c >> 12) + 0xe0);
        } else {
          writer.writeByte((c >> 18) + 0xf0);
          writer.writeByte(((c >> 12) & 0x3f) | 0x80);
        }
        writer.writeByte(((c >> 6) & 0x3f) | 0x80);
      }
      writer.writeByte((c & 0x3f) | 0x80);
    }
  }

}
