package prirono.util.xml;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedEntryList;
import prirono.collections.util.MapCollection;
import prirono.util.StringFormat;
import prirono.util.TextAppender;

public final class XmlEscaper {

  /**
   * Interned, so on platforms whose separator is "\n" it is the same reference as the literal that
   * XmlSerializer compares against.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator").intern();

  /**
   * Collects the xml nodes of the given collection as they are and, for every other entry
   * (a TextValue), its text.
   *
   * @param nodesRaw the entries to convert.
   * @return the collected nodes and texts.
   */
  public static LinkedEntryList toXmlNodes(final BaseCollection nodesRaw) {
    // Every entry that is not an XmlNode must be a TextValue; any other type fails the cast.
    final LinkedEntryList result = new LinkedEntryList();
    final CollectionCursor it = nodesRaw.iterator();
    while (it.hasNext()) {
      Object tmp = it.next();
      if (tmp instanceof XmlNode) result.add(tmp);
      else result.add(((XmlSerializable) tmp).toXml());
    }
    return result;
  }

  /**
   * Writes the text as a quoted attribute value, escaping it only where plain quoting is not possible.
   *
   * @param out the destination.
   * @param text the value to write.
   * @param escapeHighChars escapes all non-ASCII characters.
   * @param entities entity names by character, or null for the default ones.
   * @return out.
   */
  public static TextAppender writeAttributeValue(final TextAppender out, final String text, final boolean escapeHighChars, final MapCollection entities) {
    // Text with '<', '&', a line break, a carriage return, a tab or non-ASCII characters always goes through escaping.
    // Otherwise it is quoted with '"', or with '\'' when it contains '"'. Escaping is used only
    // when both quote kinds occur.
    if (text.indexOf('<') >= 0 || text.indexOf('&') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\t') >= 0 || !StringFormat.isAscii(text)) ;
    else if (text.indexOf('"') < 0)
      return out.appendChar('"').appendOrNull(text).appendChar('"');
    else if (text.indexOf('\'') < 0)
      return out.appendChar('\'').appendOrNull(text).appendChar('\'');
    escapeTo(out.appendChar('"'), text, "&<\"\n\r\t", escapeHighChars, entities).appendChar('"');
    return out;
  }

  /**
   * Writes the text, replacing '&', the characters in specialChars, control characters and the
   * non-ASCII characters that are not written as they are by entity or character references.
   */
  public static TextAppender escapeTo(final TextAppender out, final String text, final String specialChars, final boolean escapeHighChars, MapCollection entities) {
    if (entities == null) entities = XmlEntities.nameByEntity;
    for (int i = 0; i < text.length(); i++) {
      // For a supplementary character, i is also advanced past its low surrogate below.
      final int ch = text.codePointAt(i);
      // Below 127, a character is written as is unless it is '&', one of specialChars, or a
      // control character other than CR, LF or TAB.
      if (ch < 127) { // ASCII range
        if (ch != '&' && specialChars.indexOf((char) ch) < 0 &&
                (ch >= 0x20 || ch == '\r' || ch == '\n' || ch == '\t')) {
          out.appendChar((char) ch);
          continue;
        }
      } else {
        if (ch > 0xFFFF) i++;
        if (!escapeHighChars && StringFormat.isPrintable(ch)) {
          out.appendCodePoint(ch);
          continue;
        }
      }
      out.appendChar('&');
      final Object entName;
      // The entity table is looked up by char, so supplementary code points would be truncated.
      // They and the apostrophe always get numeric references.
      if (ch == '\'' || ch > 0xFFFF)
        entName = null;
      else
        entName = entities.transform((char) ch);
      if (entName != null)
        out.appendOrNull((String) entName);
      else {
        out.appendChar('#');
        // For example, 233 without an entity name gives "&#233;", while 0x2028 gives "&#x2028;".
        if (ch < 1000)
          out.appendInt(ch);
        else
          out.appendChar('x').appendOrNull(Integer.toHexString(ch));
      }
      out.appendChar(';');
    }
    return out;
  }

}
