/*
 * Writes a node tree as XML to a TextAppender, with its behaviour chosen by constructor flags.
 * printNode prints a text node as escaped text. Any other node gets its start tag, then each child
 * two spaces deeper, then its end tag. openElements holds the elements currently being printed, so
 * a node met again inside itself becomes a "/CYCLE/>" marker instead of endless recursion. column
 * is a running position that the write methods update.
 */
package prirono.util.xml;

import prirono.Log2;
import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.Comparisons;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MappedArrayCursor;
import prirono.collections.util.ObjectSet;
import prirono.util.ArrayUtils;
import prirono.util.StringFormat;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;

public final class XmlSerializer {

  private int column;

  public XmlSerializer(final TextAppender out) {
    this(out, 0);
    return;
  }

  /**
   * Flags: 1 closes elements with "</>", 2 disables indentation, 4 escapes all non-ASCII characters,
   * 8 uses the platform line separator, 16 collapses long runs of equally named children,
   * 32 never writes empty elements as "<name/>", 64 writes name-token attribute values unquoted,
   * 128 keeps the attribute order instead of sorting it.
   */
  public XmlSerializer(final TextAppender out, final int flags) {
    column = 0;
    this.out = out;
    this.compactClose = (flags & 1) != 0;
    this.escapeHighChars = (flags & 4) != 0;
    // Indentation and attribute sorting are on unless their bits are set, and the other options
    // are on only when set. For example, 195 gives compactClose and rawAttributes, with
    // indentation and sorting off.
    this.indent = (flags & 2) == 0;
    if ((flags & 8) != 0)
      this.newline = XmlEscaper.LINE_SEPARATOR;
    else
      this.newline = "\n";
    collapseRepeats = (flags & 16) != 0;
    expandEmpty = (flags & 32) != 0;
    rawAttributes = (flags & 64) != 0;
    sortAttributes = (flags & 128) == 0;
    return;
  }

  /**
   * Sends output to 'out'.
   */
  public void print(final AbstractXmlNode doc) {
    printNode(0, doc);
    return;
  }

  public final TextAppender out;
  private final ObjectSet openElements = new ObjectSet();
  /**
   * Closes elements with "</>" instead of the full end tag.
   */
  public boolean compactClose;
  public boolean escapeHighChars;
  public boolean indent;
  public String newline;
  public boolean collapseRepeats;
  public boolean expandEmpty;
  public boolean rawAttributes;
  public final MapCollection entities = XmlEntities.nameByEntity;
  public boolean sortAttributes;

  void printNode(final int depth, final AbstractXmlNode node) {
    // A node with non-null text is printed only as text, and its attributes and children are never
    // written.
    if (printText(node)) return;
    if (!printStartTag(node, depth))
      return;
    String lastName = null;
    final CollectionCursor it = node.childIterator();
    int repeatCount = 0;
    boolean lastHasText = false;
    while (it.hasNext()) {
      final AbstractXmlNode child = (AbstractXmlNode) it.next();
      // In a run of consecutive children with the same name, the first three are printed and the
      // rest are counted. Five <item> children print three items and then "...2 more nodes with
      // name 'item'...".
      if (collapseRepeats) {
        if (child.getName().equals(lastName)) {
          if (++repeatCount <= 3) ;
          else
            continue;
        } else {
          if (repeatCount > 3) {
            repeatCount -= 3;
            printRepeatSummary(depth + 2, lastName, repeatCount);
          }
          lastName = child.getName();
          repeatCount = 1;
        }
      }
      final boolean hasText = child.getText() != null;
      // A line break and indentation come only between two non-text nodes, so text stays against
      // its neighbouring tags.
      if (!lastHasText && indent && !hasText) out.appendOrNull(newline).appendRepeated(' ', depth + 2);
      printNode(depth + 2, child);
      lastHasText = hasText;
    }
    if (collapseRepeats && repeatCount > 3) {
      repeatCount -= 3;
      printRepeatSummary(depth + 2, lastName, repeatCount);
    }
    if (indent) {
      // The end tag starts a new line at the node's own depth unless the last child was text.
      if (!lastHasText) out.appendOrNull(newline).appendRepeated(' ', depth);
    }
    printEndTag(node);
    return;
  }

  private boolean printStartTag(final AbstractXmlNode node, final int depth) {
    final String name = node.getName();
    // Comments are recognised by the identity of the name "!--". Their body comes unescaped from
    // the "text" attribute, with " " as the default, and no end tag follows.
    if (name == "!--") {
      out.appendOrNull("<!--");
      column += 4;
      printTextContent(node.getAttribute("text", " "), false);
      out.appendOrNull("-->");
      column += 3;
      return false;
    }
    column += name.length() + 1;
    out.appendChar('<').appendOrNull(name);

    final BidirectionalIterator it;
    // Sorted keys are paired with their values by MappedArrayCursor. Without sorting, the node's
    // own attribute order is used.
    if (sortAttributes) {
      final MapCollection attributes = node.getAttributes();
      final String[] keys = new String[attributes.size()];
      attributes.copyKeys(keys);
      ArrayUtils.sort(Comparisons.TO_STRING_ORDER, keys);
      it = new MappedArrayCursor(keys, attributes);
    } else
      it = node.attributeIterator();

    // -1 means no attribute has been written yet. The first starts at depth, and each later one
    // adds 1 for its separating space. The estimate ignores the tag name's length.
    int nextCol = -1;
    boolean lastSanitized = false;
    while (it.hasNext()) {
      final String attrName = (String) it.next();
      final String attrValue = (String) it.currentValue();
      if (nextCol != -1) nextCol++;
      else nextCol = depth;
      final TextBuffer attr = new TextBuffer(attrName);
      attr.putChar('=');
      if (rawAttributes && XmlParser.isNmToken(attrValue)) {
        lastSanitized = true;
        attr.appendOrNull(attrValue);
      } else {
        lastSanitized = false;
        XmlEscaper.writeAttributeValue(attr, attrValue, escapeHighChars, entities);
      }
      if (indent) {
        nextCol += attr.length();
        // Past column 80 and past depth+4, the attribute moves to a new line indented depth+4, and
        // nextCol restarts there. For example, at depth 2 a 10-character attribute reaching 85 is
        // written after 6 spaces, leaving nextCol at 16.
        if (nextCol > 80 && nextCol > depth + 4) {
          out.appendOrNull(newline).appendRepeated(' ', nextCol = depth + 4);
          column = nextCol - 1;
          nextCol = nextCol + attr.length();
        } else
          out.appendChar(' ');
      } else out.appendChar(' ');
      out.appendTo(attr);
      column += attr.length() + 1;
    }

    if (node.getChildCount() == 0 && !expandEmpty) {
      // Only the last attribute written matters, because it is the one that touches "/>".
      if (lastSanitized) {
        column++;
        out.appendChar(' '); // keeps an unquoted value apart from "/>"
      }
      out.appendOrNull("/>");
      column += 2;
      return false;
    }
    // When openElements already holds the node, it is its own ancestor and gets the cycle marker
    // instead of being entered.
    if (openElements.add(node)) {
      out.appendChar('>');
      column++;
      return true;
    }
    Log2.log((Object) "{%]4lQ", 5, "{%]jEO");
    out.appendOrNull("/CYCLE/>");
    column += 8;
    return false;
  }

  private boolean printText(final AbstractXmlNode node) {
    boolean toReturn = true;
    final String text = node.getText();
    if (text != null)
      printTextContent(text, true);
    else
      toReturn = false;
    return toReturn;
  }

  private void printTextContent(final String text, final boolean escape) {
    final int lineSep = text.lastIndexOf('\n');
    // With "\n" as the newline, or with single-line text, the text is written in one piece.
    // Otherwise it is split at '\n' and rejoined with the platform separator. '\n' is not in the
    // escape set, so line breaks stay literal.
    if ((newline == "\n") || lineSep < 0) {
      if (escape)
        XmlEscaper.escapeTo(out, text, "&<>\r", escapeHighChars, entities);
      else
        out.appendOrNull(text);
    } else {
      final String[] lines = StringFormat.split(text, '\n', true);
      boolean isFirst = true;
      for (final String line : lines) {
        if (!isFirst) out.appendOrNull(newline);
        if (escape)
          XmlEscaper.escapeTo(out, line, "&<>\r", escapeHighChars, entities);
        else
          out.appendOrNull(line);
        isFirst = false;
      }
    }
    // After a line break, column is the length of the last line: "ab\ncde" gives 3.
    if (lineSep >= 0)
      column = (text.length() - (lineSep + 1));
    else
      column += text.length();
    return;
  }

  private void printRepeatSummary(final int indentation, final String node, final int count) {
    // The summary goes on its own line at the children's indentation.
    out.appendOrNull(newline).appendRepeated(' ', indentation).appendOrNull("...");
    out.appendInt(count).appendOrNull(" more nodes with name '");
    out.appendOrNull(node).appendOrNull("'...");
    return;
  }

  private void printEndTag(final AbstractXmlNode node) {
    // Removing the node lets a subtree shared between siblings be printed again without being
    // taken for a cycle.
    openElements.removeKey(node);
    if (compactClose) {
      out.appendOrNull("</>");
      column += 3;
    } else {
      out.appendOrNull("</").appendOrNull(node.getName()).appendOrNull(">");
      column += node.getName().length() + 3;
    }
    return;
  }

}
