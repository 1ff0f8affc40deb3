/*
 * Error report holding an error number, optional debug text, a list of ProblemItems and a list of
 * message strings. parse reads it from a "problem" XML element, the fromStatus methods find it in
 * task outcomes, and chained setters build it; toXmlNode writes it back as XML. A parsed report
 * keeps its source element and copies it as is. setDebugText, setCause and every addItem drop that
 * element, so the XML is then rebuilt from the fields.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;
import prirono.util.ArrayUtils;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.TextBuffer;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;
import prirono.util.xml.XmlEscaper;
import prirono.util.xml.XmlNode;

public final class ProblemReport implements KeyedValue {
  /**
   * 0 means no number; it is then left out of the XML and out of toString.
   */
  public final int errorNumber;
  String debugText;
  /**
   * Set only by parse; when non-null, toXmlNode copies it instead of building from the fields.
   */
  AbstractXmlNode sourceNode;
  final RingDeque problemItems;
  final RingDeque messageList;

  /**
   * Example: msgs="a,b" gives messages a and b. A missing errno gives 0, and pitem children are
   * kept in document order.
   */
  public static ProblemReport parse(AbstractXmlNode node) throws LocatedException {
    node.checkName("problem");
    String debug = node.getAttribute("debug", (String) null);
    int errno = XmlValues.getInt(node, "errno", 0);
    RingDeque items = new RingDeque();
    CollectionCursor cursor = node.getChildren("pitem").iterator2();
    while (cursor.hasNext()) {
      items.add(ProblemItem.parse((AbstractXmlNode) cursor.next()));
    }
    RingDeque messages = new RingDeque();
    String msgs = node.getAttribute("msgs", (String) null);
    if (msgs != null) {
      messages.appendArray(StringFormat.split(msgs, ',', false));
    }
    return new ProblemReport(errno, items, messages, debug, node);
  }

  /**
   * Returns the unwrapped outcome when it is already a ProblemReport. Otherwise it builds a task
   * failure with no name if create is true, or returns null.
   */
  public static ProblemReport fromStatus(ResultBase status, boolean create) {
    Object value = ProxyError.unwrap(status.getOutcome());
    return value instanceof ProblemReport ? (ProblemReport) value : create ? ErrorFactory.taskFailure(status.getOutcome(), null) : null;
  }

  public static ProblemReport fromStatus(ResultBase status) {
    return fromStatus(status, false);
  }

  /**
   * Same as fromStatus, but the built failure carries the owner's name.
   */
  public static ProblemReport fromStatusReport(StatusSource source, boolean create) {
    Object value = ProxyError.unwrap(source.getOutcome());
    return value instanceof ProblemReport ? (ProblemReport) value : create ? ErrorFactory.taskFailure(source.getOutcome(), source.getOwner().getName()) : null;
  }

  /**
   * A missing "problem" child gives retryableError only when create is true. A child that fails to
   * parse gives a protocolError with the exception text, whatever create is.
   */
  public static ProblemReport fromNode(XmlNode node, boolean create) {
    ProblemReport problemReport = null;
    XmlNode problemNode = (XmlNode) node.findChild("problem", (XmlNode) null);
    if (problemNode == null) {
      if (create) {
        problemReport = ErrorFactory.retryableError();
      }
    } else {
      try {
        problemReport = parse(problemNode);
      } catch (LocatedException e) {
        problemReport = ErrorFactory.protocolError("" + e);
      }
    }
    return problemReport;
  }

  private ProblemReport(int errorNumber, RingDeque problemItems, RingDeque messageList, String debugText, AbstractXmlNode sourceNode) {
    this.problemItems = problemItems;
    this.errorNumber = errorNumber;
    this.messageList = messageList;
    this.debugText = debugText;
    this.sourceNode = sourceNode;
  }

  /**
   * Builds an empty report with no debug text and no source node.
   */
  ProblemReport(int errorNumber) {
    this.problemItems = new RingDeque();
    this.messageList = new RingDeque();
    this.errorNumber = errorNumber;
  }

  /**
   * Counts items only; messages and the error number do not make a report non-empty.
   */
  public boolean isEmpty() {
    return this.problemItems.isEmpty();
  }

  /**
   * Replacing existing debug text logs the old and new values first.
   */
  ProblemReport setDebugText(String text) {
    if (this.debugText != null) {
      Log2.log((Object) new StringBuilder("{%]BR+").append(this.debugText).append("{%]RRy").append(text).toString(), 10, "{%]VKn");
    }
    this.debugText = text;
    clearSource();
    return this;
  }

  ProblemReport addMessage(String message) {
    this.messageList.add(message);
    return this;
  }

  ProblemReport addItem(String id) {
    this.problemItems.addLast(new ProblemItem(id, null));
    clearSource();
    return this;
  }

  ProblemReport addItem(String id, String value) {
    this.problemItems.addLast(new ProblemItem(id, new String[]{value}));
    clearSource();
    return this;
  }

  ProblemReport addItem(String id, String[] values) {
    this.problemItems.addLast(new ProblemItem(id, values));
    clearSource();
    return this;
  }

  ProblemReport addLog(int level) {
    Log2.log((Object) new StringBuilder("{%]2uT").append(this).toString(), level, "{%]VKn");
    return this;
  }

  ProblemReport addLog(Object obj, int level) {
    Log2.log(obj, new StringBuilder("{%]2uT").append(this).toString(), level, "{%]VKn");
    return this;
  }

  ProblemReport markSent() {
    addLog(15);
    return this;
  }

  /**
   * Stores String.valueOf(cause), so a null cause becomes the text "null". Like setDebugText, it
   * logs any previous text.
   */
  ProblemReport setCause(Throwable cause) {
    if (this.debugText != null) {
      Log2.log((Object) new StringBuilder("{%]BR+").append(this.debugText).append("{%]RRy").append(cause).toString(), 10, "{%]VKn");
    }
    this.debugText = String.valueOf(cause);
    clearSource();
    return this;
  }

  /**
   * In the built form, the debug, errno and msgs attributes appear only when set, followed by one
   * child per item.
   */
  public XmlNode toXmlNode() {
    XmlNode node;
    if (this.sourceNode != null) {
      node = XmlNode.fromNodeShallow(this.sourceNode, true);
    } else {
      node = new XmlNode("problem");
      if (this.debugText != null) {
        node.setAttribute("debug", this.debugText);
      }
      if (this.errorNumber != 0) {
        node.setAttribute("errno", new StringBuilder().append(this.errorNumber).toString());
      }
      if (!this.messageList.isEmpty()) {
        node.setAttribute("msgs", joinMessages());
      }
      node.addAllChildren(XmlEscaper.toXmlNodes(this.problemItems));
    }
    return node;
  }

  /**
   * Null and the shared ErrorFactory.internalError instance are not written; the check is by
   * identity.
   */
  public static void writeProblem(XmlNode node, ProblemReport report) {
    if (report != null && report != ErrorFactory.internalError) {
      node.addChild(report.toXmlNode());
    }
  }

  /**
   * Reports the fixed result code 40029.
   */
  public int getResultCode() {
    return 40029;
  }

  public Object getValue2() {
    return this;
  }

  public String[] getMessages() {
    return ArrayUtils.toStringArray(this.messageList);
  }

  /**
   * Joins with commas and no trailing separator, e.g. a, b, c becomes "a,b,c", the form parse
   * splits again.
   */
  private String joinMessages() {
    TextBuffer builder = new TextBuffer();
    for (int i = 0; i < this.messageList.size(); i++) {
      if (i != 0) {
        builder.appendOrNull(",");
      }
      builder.appendObject(this.messageList.get(i));
    }
    return builder.toString();
  }

  /**
   * Linear search returning the first item whose problemId equals id, or null.
   */
  public ProblemItem findItem(String id) {
    RingDeque items = this.problemItems;
    CollectionCursor cursor = items.iterator2();
    while (cursor.hasNext()) {
      ProblemItem item = (ProblemItem) cursor.next();
      if (item.problemId.equals(id)) {
        return item;
      }
    }
    return null;
  }

  public boolean hasItem(String id) {
    return findItem(id) != null;
  }

  /**
   * Logs only when a source node was actually dropped.
   */
  private void clearSource() {
    if (this.sourceNode != null) {
      Log2.log((Object) "{%]BMB", 5, "{%]VKn");
      this.sourceNode = null;
    }
  }

  /**
   * Order is debug text with ": ", then items, then the error number in parentheses, then
   * messages. For example, debug "x" and errno 7 give "x: ", the items, "(7)", then the messages.
   */
  public String toString() {
    TextBuffer builder = new TextBuffer();
    if (this.debugText != null) {
      builder.appendOrNull(new StringBuilder(String.valueOf(this.debugText)).append(": ").toString());
    }
    builder.appendOrNull(StringFormat.listToString(this.problemItems));
    if (this.errorNumber != 0) {
      builder.appendOrNull(new StringBuilder("(").append(this.errorNumber).append(")").toString());
    }
    builder.appendOrNull(StringFormat.listToString(this.messageList));
    return new StringBuilder().append(builder).toString();
  }
}
