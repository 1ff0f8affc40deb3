package prirono.util;

/**
 * A throwable that is logged for its stack trace. Its message starts with setMessage and grows
 * with every write.
 */
public final class Trace extends Throwable implements LogWriter {
  private final TextBuffer text = new TextBuffer();

  public void setMessage(final String message) {
    text.clear();
    text.appendOrNull(message);
  }

  @Override
  public void write(final String line) {
    text.appendOrNull(line);
  }

  @Override
  public String getMessage() {
    return text.toString();
  }
}
