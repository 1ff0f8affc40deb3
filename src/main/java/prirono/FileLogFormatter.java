package prirono;

public final class FileLogFormatter
  extends LogFormatter
  implements MessageHandler
{
  private static final String lineSeparator = System.getProperty("line.separator");

  public void formatEntry(TextTransform out, prirono.util.TextBuffer b1, LogEntry e, long offset)
  {
    // The line layout is raw millis, formatted time, level, thread, then the optional description
    // and category.
    b1.appendOrNull("#:").appendLong(e.timeMillis).appendOrNull(" | ");

    prirono.util.DateOnly df = new prirono.util.DateOnly(e.resolveTimestamp(offset));
    df.appendFormatted(b1, "yyyy-MM-dd HH:mm:ss.SSS");

    b1.appendOrNull(" | Level: ").appendOrNull(LogUtil.levelName(e.level));

    b1.appendOrNull(" | Thread: ").appendOrNull(e.source);

    if (e.detail != null) {
      b1.appendOrNull(" | Desc: ")
        .appendOrNull(e.detail);
    }

    if (e.category != null) {
      // The category is appended with no separator before it.
      b1.appendOrNull(e.category);
    }

    b1.appendOrNull(lineSeparator);

    // A Throwable payload prints as a stack trace. Any other payload prints as an object, followed
    // by an Auto-stacktrace section when a cause is set.
    if( e.payload instanceof Throwable) {
      SystemClock3.writeThrowable(b1, (Throwable) e.payload);
    }
    else {
      this.formatObject(b1, e.payload, false);
      b1.appendOrNull(lineSeparator);

      if( e.cause != null) {
        b1.appendOrNull("Auto-stacktrace:").appendOrNull(lineSeparator);
        SystemClock3.writeThrowable(b1, e.cause);
      }
    }
    // The transform runs before writeHeader, and newline normalisation comes last.
    out.transform(b1);

    LogUtil.writeHeader
      (out, b1, e.tag, e.target, e.level);

    b1.replaceNewlines(lineSeparator);
  }

  public void formatCoded(TextTransform out, prirono.util.TextBuffer b1, CodedMessage e)
  {
    // The message code is named through the same lookup as log levels.
    String cat = LogUtil.levelName(e.getCode());

    b1.appendOrNull("Send Msg: ").appendOrNull(cat)
      .appendOrNull(" | Time: ");

    prirono.util.DateOnly df = new prirono.util.DateOnly(e.getTime());
    df.appendFormatted(b1, "yyyy-MM-dd HH:mm:ss.SSS");

    b1.appendOrNull(" | ").appendObject(e);

    out.transform(b1);
  }

  /**
   * Writes size, host, path and label separated by spaces, with no trailing newline.
   */
  public void formatStats(prirono.util.TextBuffer out, EmptyStats s)
  {
    out.appendOrNull("Disconnect ");
    out.appendLong(s.getSize());
    out.putChar(' ');
    out.appendOrNull(s.host);
    out.putChar(' ');
    out.appendOrNull(s.path);
    out.putChar(' ');
    out.appendOrNull(s.label);

  }

}
